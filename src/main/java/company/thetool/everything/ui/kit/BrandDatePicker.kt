/*
 * Shows a LocalDateTime as a tappable chip and lets the user change it through Material date and
 * time dialogs, or through a calendar laid out in place. The Material pickers hold a day as
 * UTC-midnight milliseconds, so the two private helpers convert between that form and LocalDate in
 * UTC. This keeps the picked day the same whatever the device time zone. In the dialog flow, a
 * draft copy of the value collects the picked day and then the time, and the caller's callback
 * runs only on Done, never on Cancel or dismiss. The inline calendar instead emits as soon as a
 * different day is selected.
 */
package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Which parts of a date-time a [BrandDatePicker] shows and changes. */
enum class DateParts { Date, Time, DateAndTime }

/**
 * Month and AM/PM names come from the JVM default locale, since no locale is passed to either
 * pattern.
 */
private val dateFormat = DateTimeFormatter.ofPattern("MMM d, yyyy")
private val timeFormat = DateTimeFormatter.ofPattern("h:mm a")

/** The picker's day as the Material date picker holds it: UTC midnight in milliseconds. */
private fun LocalDate.utcMillis(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Reads milliseconds back in UTC, the zone utcMillis wrote them in, so a UTC-midnight value maps
 * back to the same calendar day on any device.
 */
private fun utcDay(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * A date and/or time chip for [value]: a tap opens the date picker, the time picker, or the one
 * after the other, and the picked parts replace only those parts of [value] before
 * [onValueChange] gets it. Days before [minDate] can't be picked. [inline] lays the calendar out
 * in place instead of behind the chip. [label] titles the dialog.
 *
 * Callers name several arguments differently; the trailing parameters take those names.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandDatePicker(
    value: LocalDateTime,
    onValueChange: ((LocalDateTime) -> Unit)? = null,
    label: String? = null,
    parts: DateParts = DateParts.DateAndTime,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outlined: Boolean = false,
    minDate: LocalDate? = null,
    inline: Boolean = false,
    onPick: ((LocalDateTime) -> Unit)? = null,
    onChange: ((LocalDateTime) -> Unit)? = null,
    title: String? = null,
    fieldName: String? = null,
    mode: DateParts? = null,
) {
    // The first non-null of the three callback aliases wins; with none given, a pick changes
    // nothing outside the picker.
    val emit = onValueChange ?: onPick ?: onChange ?: {}
    val name = label ?: title ?: fieldName ?: ""
    val shows = mode ?: parts
    // Keyed on minDate so the rule is rebuilt when the floor changes; minDate itself stays
    // pickable, because only days strictly before it are refused.
    val selectable = remember(minDate) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) = minDate == null || !utcDay(utcTimeMillis).isBefore(minDate)
        }
    }
    // Inline layout applies only when a date is shown; a Time-only picker always uses the chip and
    // its dialog.
    if (inline && shows != DateParts.Time) {
        val state = rememberDatePickerState(initialSelectedDateMillis = value.toLocalDate().utcMillis(), selectableDates = selectable)
        // Runs on the first composition and on each selection change; comparing against value's
        // own day stops that first run, or a re-pick of the same day, from emitting.
        // value.with(picked) keeps the time of day.
        LaunchedEffect(state.selectedDateMillis) {
            val picked = state.selectedDateMillis?.let(::utcDay) ?: return@LaunchedEffect
            if (picked != value.toLocalDate()) emit(value.with(picked))
        }
        DatePicker(state = state, modifier = modifier, title = null, headline = null, showModeToggle = false)
        return
    }

    // Names the open dialog: null for none, otherwise Date or Time; DateAndTime is never stored
    // here.
    var step by remember { mutableStateOf<DateParts?>(null) }
    // The tap handler resets this to value, so edits from a cancelled pass don't carry into the
    // next one.
    var draft by remember { mutableStateOf(value) }
    val text = when (shows) {
        DateParts.Date -> value.format(dateFormat)
        DateParts.Time -> value.format(timeFormat)
        DateParts.DateAndTime -> value.format(dateFormat) + " · " + value.format(timeFormat)
    }
    val shape = ContinuousShape(10.dp)
    Row(
        modifier
            .height(36.dp)
            .clip(shape)
            .then(if (outlined) Modifier.border(1.dp, Palette.hairline, shape) else Modifier.background(Palette.oat))
            .tap(enabled = enabled, onClick = {
                draft = value
                step = if (shows == DateParts.Time) DateParts.Time else DateParts.Date
            })
            .semanticsLabel(name.ifEmpty { text })
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (shows != DateParts.Time) IconView(Icon.calendar, 14.dp, Modifier, Palette.secondary)
        else IconView(Icon.clock, 14.dp, Modifier, Palette.secondary)
        Text(text, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink.copy(alpha = if (enabled) 1f else 0.5f)), maxLines = 1)
    }

    when (step) {
        DateParts.Date -> {
            // Created when the Date branch enters composition, so each opening starts on the
            // draft's day.
            val state = rememberDatePickerState(initialSelectedDateMillis = draft.toLocalDate().utcMillis(), selectableDates = selectable)
            // Confirming with no day selected keeps the draft's day. In DateAndTime mode,
            // confirming moves on to the time step and emits nothing yet.
            DatePickerDialog(
                onDismissRequest = { step = null },
                confirmButton = {
                    TextButton(onClick = {
                        val day = state.selectedDateMillis?.let(::utcDay) ?: draft.toLocalDate()
                        draft = draft.with(day)
                        if (shows == DateParts.DateAndTime) step = DateParts.Time else { step = null; emit(draft) }
                    }) { Text(if (shows == DateParts.DateAndTime) "Next" else "Done") }
                },
                dismissButton = { TextButton(onClick = { step = null }) { Text("Cancel") } },
            ) {
                DatePicker(
                    state = state,
                    title = if (name.isEmpty()) null else { { Text(name, Modifier.padding(start = 24.dp, top = 16.dp)) } },
                    showModeToggle = false,
                )
            }
        }
        DateParts.Time -> {
            // Seeded from draft, which already carries any day picked in the date step.
            val state = rememberTimePickerState(initialHour = draft.hour, initialMinute = draft.minute)
            // Done replaces only the hour and minute and zeroes seconds and nanos, so a value at
            // 9:15:42 with 14:30 picked becomes 14:30:00 on the same day.
            AlertDialog(
                onDismissRequest = { step = null },
                title = if (name.isEmpty()) null else { { Text(name) } },
                text = { TimePicker(state = state) },
                confirmButton = {
                    TextButton(onClick = {
                        step = null
                        emit(draft.withHour(state.hour).withMinute(state.minute).withSecond(0).withNano(0))
                    }) { Text("Done") }
                },
                dismissButton = { TextButton(onClick = { step = null }) { Text("Cancel") } },
            )
        }
        else -> Unit
    }
}
