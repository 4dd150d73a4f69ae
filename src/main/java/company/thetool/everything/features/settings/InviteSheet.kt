/*
 * Collects invite addresses as removable chips, plus a role, and hands them to `sendInvites`. Text
 * reaches the chip list by three paths: a trailing comma or newline in `onValueChange`, the Enter
 * key, and `commit()` when Send is pressed. All three go through `addInviteEmail`, which
 * validates, rejects duplicates and clears the input. All state lives in remembered
 * `MutableState`s owned by this sheet and is passed by reference to the helpers that change it.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.semanticsLabel
import kotlinx.coroutines.launch

@Composable
internal fun InviteSheet(
    onInvited: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tied to this sheet's composition; used only to launch the send.
    val scope = rememberCoroutineScope()
    // Raw text in the field, not yet turned into a chip.
    val emailInput = remember { mutableStateOf("") }
    // Chips in the order they were added; `addInviteEmail` keeps the entries unique.
    val emails = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts as "member", the id of the first role option below.
    val role = remember { mutableStateOf("member") }
    // Handed to `sendInvites`; the button reads it for its busy look.
    val sending = remember { mutableStateOf(false) }

    // Moves any pending input into the list and returns every address to invite; an address
    // addInviteEmail refused stays in the input and is not sent.
    fun commit(): List<String> {
        // Input is normalised to trimmed lowercase before it reaches the list; an all-whitespace
        // entry becomes empty and is not added.
        val trimmed = emailInput.value.trim().lowercase()
        // A `MutableState` write takes effect at once, so reading `emails.value` just below
        // already includes an address accepted here.
        if (trimmed.isNotEmpty()) addInviteEmail(emails, emailInput, trimmed)
        return emails.value
    }

    StandardSheet(onDismiss = onDismiss) {
        // The close button uses the same `onDismiss` as the sheet itself.
        SheetHeader(title = "Invite people", onClose = onDismiss)
        // Padding is applied inside the scroll, so it scrolls with the content.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            SettingsNote("Invite team members to your workspace by email. They'll get access when they sign up or log in.", 14)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Email addresses", style = Type.sans(fontSize = 13.sp, weight = FontWeight.Medium, color = Palette.ink.copy(alpha = 0.85f)))
                // One shape is shared by the background and the border so their corners match.
                val shape = ContinuousShape(18.dp)
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                        .background(SettingsTheme.control, shape)
                        .border(1.dp, SettingsTheme.controlBorder, shape)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Chips and the text field share one wrapping flow, so the field follows the
                    // last chip and wraps to a new line when less than its 120dp minimum is left.
                    SettingsFlow(horizontalSpacing = 6.dp) {
                        // Removal uses `list - email`, which drops only the first match; since
                        // duplicates are refused, that is exactly the tapped chip.
                        emails.value.forEach { email ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.height(26.dp).background(Palette.blue.copy(alpha = 0.14f), ContinuousShape(13.dp)).padding(start = 10.dp, end = 8.dp),
                            ) {
                                // A long address is cut at 220dp with an ellipsis on screen only;
                                // the list keeps it whole.
                                BasicText(email, style = Type.mono(12.sp, color = Palette.blue), modifier = Modifier.widthIn(max = 220.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Tapping the x removes this chip; its accessibility label names
                                // the address being removed.
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier.padding(start = 2.dp).clickable { emails.value = emails.value - email }.clip(ContinuousShape(10.dp)),
                                ) { IconView(SG.x, 12.dp, Modifier.semanticsLabel("Remove $email"), tint = Palette.blue) }
                            }
                        }
                        BasicTextField(
                            value = emailInput.value, onValueChange = {
                                if (it.endsWith(",") || it.endsWith("\n")) {
                                    // A trailing comma or newline acts as a separator: that last
                                    // character is dropped and the rest is handed to add.
                                    addInviteEmail(emails, emailInput, it.dropLast(1))
                                } else {
                                    // Without a separator the text is stored exactly as typed;
                                    // normalising happens only on add.
                                    emailInput.value = it
                                }
                            },
                            singleLine = true,
                            textStyle = Type.sans(14.sp, color = Palette.ink), cursorBrush = SolidColor(Palette.blue),
                            modifier = Modifier.widthIn(min = 120.dp).onPreviewKeyEvent {
                                // A preview handler sees the key before the text field does.
                                when {
                                    // Returning true consumes the key so Enter only adds the
                                    // current input.
                                    it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter) -> {
                                        // The raw field value is passed as-is; `addInviteEmail`
                                        // trims and lowercases it, and an empty field adds
                                        // nothing.
                                        addInviteEmail(emails, emailInput, emailInput.value)
                                        true
                                    }
                                    // Backspace in an empty field removes the last chip instead of
                                    // editing text; dropLast on an empty list leaves it empty.
                                    it.type == KeyEventType.KeyDown && it.key == Key.Backspace && emailInput.value.isEmpty() -> {
                                        // The check is `isEmpty`, not `isBlank`, so a field
                                        // holding only spaces deletes a space rather than a chip.
                                        emails.value = emails.value.dropLast(1)
                                        true
                                    }
                                    else -> false
                                }
                            },
                        )
                    }
                }
                Text("Press Enter or comma to add. Paste multiple emails at once.", style = Type.sans(12.sp, color = Palette.secondary))
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Role", style = Type.sans(fontSize = 13.sp, weight = FontWeight.Medium, color = Palette.ink.copy(alpha = 0.85f)))
                // Options are picked by id; `onSelect` writes the chosen id ("member" or "admin")
                // into `role`.
                SettingsSelect(
                    options = listOf(
                        PickerOption("member", "Member - can view workspace documents"),
                        PickerOption("admin", "Admin - can manage team & settings"),
                    ),
                    selection = role.value,
                    label = "role",
                    fillWidth = true,
                    onSelect = { role.value = it },
                )
            }
            // Counts only chips, not pending text in the field.
            val sendLabel = if (emails.value.size > 1) "Send invitations" else "Send invitation"

            // The button stays enabled while unsent text sits in the field, so a valid address can
            // be sent without pressing Enter first; `commit()` turns it into a chip on click.
            SettingsButton(
                label = sendLabel,
                icon = SG.sendMail,
                onClick = {
                    val list = commit()
                    if (list.isEmpty()) {
                        // Reached when the only address typed was refused (it has said why), or
                        // when there is none.
                        if (emailInput.value.isBlank()) SettingsToaster.error("Add at least one email address")
                    } else {
                        // Runs in the composition's scope, so an in-flight send is cancelled if
                        // the sheet leaves composition.
                        scope.launch { sendInvites(list, onInvited, onDismiss, sending, role, emails, emailInput) }
                    }
                },
                busy = sending.value,
                disabled =
                    emails.value.isEmpty() &&
                        emailInput.value.isBlank(),
            )
        }
    }
}
