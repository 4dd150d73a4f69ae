/*
 * Renders the expanded settings for one channel as a Compose column, reading current values from
 * the channel's SJ and sending edits to the caller as patch maps through one callback.
 * ChannelRowDetails stacks the Slack block, the routing and auto-reply rules, and the booking
 * calendar, and passes model.members as the teammate list for the pickers. The routing and booking
 * blocks keep no local state and send one key per edit. Their conditional sections appear or
 * disappear only once the caller returns an SJ that holds the new value.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption

// Booking calendar toggle; when enabled, a note and a picker for whose calendar is embedded.
@Composable
private fun BookingBlock(sj: SJ, tenant: List<WCMember>, onChange: (Map<String, Any?>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WCLabel("Booking calendar", Icon.calendar.asset)
            Spacer(Modifier.weight(1f))
            SettingsSwitch(
                checked = sj.get("booking_enabled").isTrue(),
                accessibilityLabel = "Booking calendar",
                onChange = { onChange(mapOf("booking_enabled" to it)) },
            )
        }
        // The calendar picker depends on the stored flag. It shows only after the caller applies
        // the booking_enabled patch and recomposes with the updated SJ.
        if (sj.get("booking_enabled").isTrue()) {
            SettingsNote("Whose calendar the widget embeds when a visitor picks \"Book a call\" on this channel.", 12)
            // An empty selection is sent as null instead of "", so booking_user_id is cleared
            // rather than set to an empty id.
            WCSelectField(
                options = peopleOptions(tenant),
                value = sj.get("booking_user_id").getStr(),
                placeholder = "Use the assigned responder",
                subtitle = "teammate",
                onChange = { v -> onChange(mapOf("booking_user_id" to v.ifEmpty { null })) },
            )
        }
    }
}

// ── Rules (routing + auto-reply) ─────────────────────────────────────────────

@Composable
private fun RoutingBlock(sj: SJ, tenant: List<WCMember>, onChange: (Map<String, Any?>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        WCLabel("Who picks up the chat", SG.messageCircle)
        SettingsNote("Decides which teammate gets a conversation that opens on this channel. Escalation from another channel can still route it elsewhere.")
        DropdownRow(
            value = sj.get("assignment_mode").getStr(),
            options = ASSIGNMENT_MODES.map { it.value to it.label },
            label = "Who picks up the chat",
            onChange = {
                Haptic.selection()
                onChange(mapOf("assignment_mode" to it))
            },
        )
        // This shows the hint for the stored mode. If the value matches no entry in
        // ASSIGNMENT_MODES, for example when it is unset, firstOrNull yields null and the note
        // gets an empty string.
        SettingsNote(ASSIGNMENT_MODES.firstOrNull { m -> m.value == sj.get("assignment_mode").getStr() }?.hint.orEmpty())

        WCLabel("AI auto-reply", Icon.sparkles.asset)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("After-hours auto-reply", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            SettingsSwitch(
                checked = sj.get("auto_reply_enabled").isTrue(),
                accessibilityLabel = "After-hours auto-reply",
                onChange = { onChange(mapOf("auto_reply_enabled" to it)) },
            )
        }
        // Only the teammate picker depends on the switch. The minutes editor below is always
        // shown, even when auto-reply is off.
        if (sj.get("auto_reply_enabled").isTrue()) {
            WCSelectField(
                options = peopleOptions(tenant),
                value = sj.get("auto_reply_user_id").getStr(),
                placeholder = "Use the assigned responder",
                subtitle = "teammate",
                onChange = { v -> onChange(mapOf("auto_reply_user_id" to v.ifEmpty { null })) },
            )
        }
        WCLabel("Reply after this many minutes", Icon.clock.asset)
        // A missing value is shown as "0". On save, input such as "15" becomes the Int 15, while
        // text that toIntOrNull rejects, such as "5m", is stored as 0.
        PillEditor(
            value = sj.get("auto_reply_after_minutes").getStr().ifEmpty { "0" },
            range = "0 min = immediately",
            suffix = "min",
            onChange = { onChange(mapOf("auto_reply_after_minutes" to (it.toIntOrNull() ?: 0))) },
        )
        SettingsNote("AI only drafts a reply — it never books a call, sells, or promises anything on its own.")
    }
}

/**
 * Each option's value is the member id, which the pickers send back. The label uses first_name,
 * then display_name if that is empty, then email. For example, a member with blank first and
 * display names is listed by email.
 */
private fun peopleOptions(tenant: List<WCMember>): List<PickerOption> =
    tenant.map { m ->
        PickerOption(m.id, m.first_name.ifEmpty { m.display_name.ifEmpty { m.email } })
    }

/** An open channel row: its Slack destination, who picks up, and the booking calendar. */
@Composable
internal fun ChannelRowDetails(channel: SJ, model: WCModel, onPatch: (Map<String, Any?>) -> Unit, connect: () -> Unit) {
    // All three blocks share the same onPatch, so the caller merges each one-key map from any
    // block into the channel.
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ChannelSlackBlock(channel, model, connect, onPatch)
        RoutingBlock(channel, model.members, onPatch)
        BookingBlock(channel, model.members, onPatch)
    }
}
