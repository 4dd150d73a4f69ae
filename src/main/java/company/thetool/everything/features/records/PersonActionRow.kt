/*
 * Draws a horizontally scrolling row of contact actions for one person record, reading both the
 * RecordDetailModel and the raw person JsonObject. Before layout it derives the list of dialable
 * numbers and whether LinkedIn Connect applies. Three remembered flags each open one GlassPicker
 * that is layered over its own button. Picker choices go out through onCompose, onAction or
 * RecordActions.dial. The Connect capsule and the find-phone button instead call connectOnLinkedIn
 * or findPhone with the composition's coroutine scope.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Capsule
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Loader2
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.RecordsIcons
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// The row of contact actions for a person: connect, call, message, more, and the task and
// conversation pills.
@Composable
fun PersonActionRow(
    model: RecordDetailModel,
    person: JsonObject,
    onCompose: (String) -> Unit,
    onAction: (String) -> Unit,
) {
    // Kept for RecordActions.dial, which both the single-number tap and the number picker use.
    val context = LocalContext.current
    // Tied to this composable's lifetime and handed to connectOnLinkedIn and findPhone.
    val scope = rememberCoroutineScope()
    // Open state of the number, channel and more-actions pickers.
    var phoneSheet by remember { mutableStateOf(false) }
    // Each flag is set to true by its button's tap, and in this code only that picker's onDismiss
    // sets it back to false.
    var sendSheet by remember { mutableStateOf(false) }
    var moreSheet by remember { mutableStateOf(false) }
    // The contact's phone numbers, primary first — from the `phones` relation, falling back to the
    // flat `phone` column.
    val list = model.phones
        .filter { text(it, "phone").isNullOrBlank().not() }
        .sortedByDescending { flag(it, "is_primary") }
        .mapNotNull { text(it, "phone") }
        .ifEmpty { listOfNotNull(text(person, "phone")) }


    // Offer Connect when the person has a LinkedIn URN and isn't known to be connected.
    val connectable = text(person, "linkedin_urn") != null &&
        (model.linkedInStatus == "unknown" || model.linkedInStatus == "not_connected")

    // Horizontal scrolling lets the buttons and trailing pills overflow the screen width instead
    // of being squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Connect on LinkedIn — an ink capsule leading the row.
        if (connectable) {
            // The accessibility label follows model.connecting, while the visible "Connect" text
            // stays the same.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .background(Palette.ink, Capsule)
                    .tap { connectOnLinkedIn(scope, model) }
                    .padding(horizontal = 14.dp)
                    .semanticsLabel(if (model.connecting) "Connecting on LinkedIn" else "Connect on LinkedIn"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // While connecting, a spinner takes the place of the LinkedIn brand square, so the
                // capsule keeps its place in the row.
                if (model.connecting) Loader2(tint = Palette.onInk, size = 14.dp)
                else RecordBrandSquare(
                    artwork = RecordsIcons.uiRcLinkedinGlyph, background = Palette.ground,
                    foreground = Palette.ink, glyphSize = 16.dp, inset = 10.dp,
                )
                Text("Connect", style = Type.sans(12.sp, FontWeight.Medium, Palette.onInk))
            }
        }
        // Call — dials directly with one number, otherwise opens the number picker.
        // Each button's GlassPicker overlays its button via an in-place `Box`.
        if (list.isEmpty()) {
            // model.phoneFinding is only consulted when no number was found, so a running search
            // never hides an existing call button.
            if (model.phoneFinding) {
                // A phone number search is running — show progress instead of the action.
                Box(modifier = Modifier
                    .size(36.dp)
                    .semanticsLabel("Searching for a phone number"),
                    contentAlignment = Alignment.Center) {
                    Loader2(tint = RecordInk.muted, size = 16.dp)
                }
            } else {
                // No number on file — offer to find one.
                RecordInkCircle(
                    asset = RecordsIcons.uiRcIphone, glyphSize = 16.dp, tracking = 0.55f,
                    semantic = "Find a phone number",
                ) { findPhone(scope, model) }
            }
        } else {
            Box(contentAlignment = Alignment.TopStart) {
                // With phones [{phone "A", is_primary false}, {phone "B", is_primary true}, {phone
                // " "}], the blank entry is dropped and B sorts first, giving [B, A]. That has
                // size 2, so a tap opens the picker rather than dialling. The flat person `phone`
                // is used only when the relation yields no numbers.
                val callSingle = list.size == 1
                RecordInkCircle(
                    asset = RecordsIcons.uiRcIphone, glyphSize = 14.dp,
                    semantic = if (callSingle) "Call ${RecordFormat.phone(list[0])}" else "Call",
                ) { if (callSingle) RecordActions.dial(context, list[0]) else phoneSheet = true }
                // Each option's id is the raw number, which is what gets dialled; the label is
                // only the formatted display. An empty selection means no option is marked.
                GlassPicker(
                    open = phoneSheet,
                    onDismiss = { phoneSheet = false },
                    options = list.map { num ->
                        PickerOption(id = num, label = RecordFormat.phone(num), icon = Icon.phone)
                    },
                    selected = emptySet(),
                    category = "number",
                    onSelect = { RecordActions.dial(context, it.id) },
                )
            }
        }
        // Send message — pick a channel.
        Box(contentAlignment = Alignment.TopStart) {
            // Unlike Call, this button always opens its picker, since every channel goes through
            // the picker.
            RecordInkCircle(asset = RecordsIcons.uiRcSendMail, glyphSize = 16.dp, semantic = "Send message") { sendSheet = true }
            // Only "email" is told apart: with model.email set it calls onCompose("compose"),
            // otherwise it shows an error toast. The other four channels all call
            // onAction("messages"), so choosing Slack gives onAction("messages").
            GlassPicker(
                open = sendSheet,
                onDismiss = { sendSheet = false },
                options = listOf(
                    PickerOption("email", "Email", icon = Icon.brandGmail),
                    PickerOption("linkedin", "LinkedIn", icon = Icon.brandLinkedin),
                    PickerOption("whatsapp", "WhatsApp", icon = Icon.brandWhatsapp),
                    PickerOption("messages", "iMessage/SMS", icon = Icon.brandImessage),
                    PickerOption("slack", "Slack", icon = Icon.brandSlack),
                ),
                selected = emptySet(),
                category = "channel",
                onSelect = { if (it.id == "email") if (model.email != null) onCompose("compose") else Toasts.error("Add an email first") else onAction("messages") },
            )
        }
        // More actions — sequence, meeting or task.
        Box(contentAlignment = Alignment.TopStart) {
            RecordInkCircle(icon = Icon.more, glyphSize = 16.dp, semantic = "More actions") { moreSheet = true }
            // The chosen option's id is passed straight to onCompose, so callers receive
            // "sequence", "meeting" or "task".
            GlassPicker(
                open = moreSheet,
                onDismiss = { moreSheet = false },
                options = listOf(
                    PickerOption("sequence", "Add to sequence", icon = Icon.navSequences),
                    PickerOption("meeting", "Schedule meeting", icon = Icon.calendar),
                    PickerOption("task", "Create task", icon = Icon.plus),
                ),
                selected = emptySet(),
                category = "action",
                onSelect = { onCompose(it.id) },
            )
        }
        // Active tasks — shown only when there are open tasks.
        model.activeTasks?.takeIf { it > 0 }?.let { count ->
            RecordActiveTasksPill(count = count) { onAction("tasks") }
        }
        // Conversations pill for this record.
        RecordConversationsPill(recordId = model.id, canConnect = connectable)
    }
}

/**
 * Called from the Connect capsule's tap with the row's remembered scope and the same model that
 * drives model.connecting.
 */
private fun connectOnLinkedIn(scope: CoroutineScope, model: RecordDetailModel) {
}

/**
 * Called from the find-phone button, which shows only when the derived number list is empty and no
 * search is running.
 */
private fun findPhone(scope: CoroutineScope, model: RecordDetailModel) {
}
