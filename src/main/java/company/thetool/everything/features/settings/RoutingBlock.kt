/*
 * Draws the routing part of a settings screen from a config object: it reads the assignment mode
 * and the round-robin pool, then shows two mode cards and, under them, either a single-responder
 * picker or a row of member chips. Each tap calls save with a map of one key. The block keeps no
 * state of its own, so what it shows changes only when the caller passes in a new config.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// Turns workspace members into picker options that show their avatar.
private fun List<WCMember>.peopleOptions(): List<PickerOption> = map { member ->
    PickerOption(
        id = member.id,
        label = member.name,
        avatarUrl = member.avatarUrl,
        isPerson = true,
    )
}

// Routing section: the assignment-mode picker, then either the single-responder
// select or the round-robin teammate pool.
@Composable
private fun RoutingBlock(
    config: SJ,
    members: List<WCMember>,
    save: (Map<String, Any?>) -> Unit,
) {
    // A missing or non-string mode falls back to single responder, so an unset config highlights
    // the first card and shows the picker.
    val mode = config["assignment_mode"].string ?: "default_user"
    // Entries that don't read as strings are dropped, so the pool holds only values that can be
    // compared with member ids.
    val pool = config["round_robin_user_ids"].array
        .mapNotNull { it.string }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WCLabel("Routing")

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            listOf(
                Triple("default_user", "Single responder", "Always the same person."),
                Triple("round_robin", "Round-robin", "Rotate through a pool."),
            ).forEach { (value, label, sub) ->
                val selected = mode == value
                // Clip and border use the same shape, so the fill and the outline line up.
                val rCard = ContinuousShape(10.dp)
                // A tap saves only assignment_mode, and the responder and pool keys are left out
                // of that map.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(rCard)
                        .background(if (selected) Palette.oat.copy(alpha = 0.4f) else Color.Transparent)
                        .border(1.dp, if (selected) Palette.ink.copy(alpha = 0.4f) else Palette.hairline, rCard)
                        .tap(haptic = false) { save(mapOf("assignment_mode" to value)) }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(label, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                    Text(sub, style = Type.sans(12.sp, color = Palette.secondary))
                }
            }
        }

        if (mode == "default_user") {
            // onChange turns an empty selection into null, so clearing the picker stores null
            // instead of an empty id.
            WCSelectField(
                options = members.peopleOptions(),
                value = config["default_responder_user_id"].str,
                placeholder = "Pick a teammate",
                title = "teammate",
                onChange = { save(mapOf("default_responder_user_id" to it.ifEmpty { null })) },
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SettingsNote("Tap teammates to include in the rotation.", 12)
                SettingsFlow(spacing = 8.dp) {
                    // Chips are drawn only for current members. A pool id with no matching member
                    // gets no chip, but it stays in the list and is saved again on every toggle.
                    members.forEach { m ->
                        val on = m.id in pool
                        // A 999.dp radius is larger than half the chip's height, so the chip draws
                        // as a pill.
                        val shape = RoundedCornerShape(999.dp)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier
                                .clip(shape)
                                .background(if (on) Palette.oat else Color.Transparent)
                                .border(1.dp, if (on) Color.Transparent else Palette.hairline, shape)
                                .tap {
                                    // The whole new list is saved, not a change. For example, with
                                    // pool [a, b], tapping b saves [a], and tapping c saves [a, b,
                                    // c].
                                    val next = pool.toMutableList()
                                    if (on) next.remove(m.id) else next.add(m.id)
                                    save(mapOf("round_robin_user_ids" to next))
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            TTMemberAvatar(name = m.name, size = 20.dp, photo = m.avatarUrl)
                            Text(m.name, style = Type.sans(12.sp, color = Palette.secondary))
                        }
                    }
                }
                // This checks the stored pool, not the chips, so a pool that holds only ids with
                // no matching member hides the warning even though no chip is on.
                if (pool.isEmpty()) {
                    Text(
                        "Pick at least one teammate or chats fall back to the workspace default.",
                        style = Type.sans(12.sp, color = SettingsTheme.attentionInk),
                    )
                }
            }
        }
    }
}
