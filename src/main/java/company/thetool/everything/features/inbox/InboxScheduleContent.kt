/*
 * Builds the schedule-send sheet. A remembered list of preset times feeds rows that schedule
 * directly, while the custom picker edits the shared time and error state until confirm. Every
 * path ends in pick, which turns the local time into an Instant in the system zone and passes a
 * formatted label with it.
 */
package company.thetool.everything.features.inbox

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SheetHeader
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/**
 * clock shows only the time for the same-day preset, dayClock adds the weekday for later presets,
 * and scheduled formats the label handed to onSchedule.
 */
private val clock = DateTimeFormatter.ofPattern("h:mm a")
private val dayClock = DateTimeFormatter.ofPattern("EEE, d MMM, h:mm a")
private val scheduled = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a")

/**
 * Schedule-send step. Fixed presets (anchored to the current time) that fire
 * instantly, plus a "Pick date & time" row that expands the
 * [DateTimeStep] picker with back / confirm.
 */
@Composable
fun InboxScheduleContent(onClose: () -> Unit, onSchedule: (Instant, String) -> Unit) {
    var custom by remember { mutableStateOf(false) }
    // Seed value only; the "Pick date & time" row overwrites it before the picker opens.
    var time by remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    var error by remember { mutableStateOf<String?>(null) }
    val now = LocalDateTime.now()

    // Built once from the first composition's now, so presets can fall into the past while the
    // sheet stays open; clicks re-check the clock.
    val presets = remember {
        buildList {
            if (now.hour < 17) {
                // Next hour, but never before 9: at 10:30 this gives 11 ("Later this morning"), at
                // 7:00 it gives 9, and at 16:10 it gives 17 ("Later today"). From 17:00 on, no
                // same-day row is added.
                val later = maxOf(now.hour + 1, 9)
                val t = now.atHour(later)
                add(Triple(if (later < 12) "Later this morning" else "Later today", clock.format(t), t))
            }
            val base = now.plusDays(1)
            // next is strict, so on a Monday this lands seven days ahead.
            val monday = now.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
            add(Triple("Tomorrow morning", dayClock.format(base.atHour(9)), base.atHour(9)))
            add(Triple("Tomorrow afternoon", dayClock.format(base.atHour(13)), base.atHour(13)))
            add(Triple("Monday morning", dayClock.format(monday.atHour(9)), monday.atHour(9)))
        }
    }

    // Shared exit for presets and confirm; the label is formatted from the local time.
    fun pick(t: LocalDateTime) {
        onSchedule(t.atZone(ZoneId.systemDefault()).toInstant(), scheduled.format(t))
    }

    Column {
        SheetHeader("Schedule send", onClose)
        Spacer(Modifier.height(8.dp))
        AnimatedContent(targetState = custom, label = "schedule") { isCustom ->
            if (isCustom) {
                // Confirm rejects any time equal to or before now, and any edit clears the
                // message.
                DateTimeStep(
                    time = time,
                    onChange = { time = it; error = null },
                    label = "Schedule Send",
                    error = error,
                    onBack = { custom = false },
                    onConfirm = {
                        if (!time.isAfter(LocalDateTime.now())) error = "Pick a future time" else pick(time)
                    },
                )
            } else {
                Column(Modifier.padding(bottom = 16.dp)) {
                    // A preset that has passed does not fire; it opens the picker with an error
                    // instead.
                    presets.forEach { (title, sub, t) ->
                        SheetRow(label = title, detail = sub, onClick = {
                            if (t.isAfter(LocalDateTime.now())) pick(t) else { error = "Pick a future time"; custom = true }
                        })
                    }
                    SheetDivider()
                    // Preloads tomorrow at the next hour, capped at 23, so a tap during the 23:00
                    // hour keeps hour 23.
                    SheetRow(
                        label = "Pick date & time",
                        leading = { IconView(Icon.calendar, 15.dp, tint = Palette.secondary) },
                        onClick = {
                            time = LocalDateTime.now().plusDays(1).atHour(
                                minOf(LocalDateTime.now().hour + 1, 23),
                            )
                            custom = true
                        },
                    )
                }
            }
        }
    }
}
