/*
 * Renders the LinkedIn connection step of a task inside a pane column, choosing what to show from
 * the contact link and a shared status string. The class is itself a composable lambda over
 * ColumnScope, so an instance can be passed wherever such pane content is expected. The status,
 * note text, sending flag and auto-complete flag are MutableState objects owned by the caller.
 * This pane reads them to pick its layout and passes the same objects to linkedInConnect when Send
 * is tapped, so any change that function makes to them recomposes this pane.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.records.RecordTextField
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope

/**
 * The LinkedIn Connection output UI.
 * When the contact has a LinkedIn URN, the pane shows a loading skeleton while the
 * status is checked, a confirmation when already connected or pending, and otherwise
 * the note composer with a Send button.
 */
internal class LinkedInConnectPaneContent(
    private val task: TaskItem,
    private val urn: String?,
    private val scope: CoroutineScope,
    private val actions: TaskPaneActions,
    private val status: MutableState<String>,
    private val note: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val autoCompleted: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(paneScope: ColumnScope) {
        // These locals hold the same references as the fields, so writes such as note.value inside
        // the lambdas below land in the caller's state.
        val scope = this@LinkedInConnectPaneContent.scope
        val task = this@LinkedInConnectPaneContent.task
        val status = this@LinkedInConnectPaneContent.status
        val note = this@LinkedInConnectPaneContent.note
        val sending = this@LinkedInConnectPaneContent.sending
        val autoCompleted = this@LinkedInConnectPaneContent.autoCompleted
        val actions = this@LinkedInConnectPaneContent.actions
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val contactId = task.contactId
            // Without both a contact id and a URN there is nothing to send to, so only the hint
            // text is shown and the status is never consulted.
            if (contactId == null || urn == null) {
                Text(
                    "No LinkedIn profile linked to this contact. Add a LinkedIn URN to send connection requests.",
                    style = Type.sans(14.sp, color = Palette.secondary),
                )
            } else {
                // Only the exact strings loading, connected and pending have their own views; any
                // other value, including an empty string, falls through to the composer.
                when (status.value) {
                    "loading" ->
                        SkeletonPulse {
                            // The fixed 200 by 14 dp spacer gives the pulse a one-line text
                            // placeholder to animate.
                            Spacer(Modifier.size(200.dp, 14.dp))
                        }
                    "connected" ->
                        LinkedInOutcome(
                            Icon.check,
                            "Connected",
                            "You're already connected on LinkedIn. Completing task…",
                            Palette.sage,
                        )
                    "pending" ->
                        LinkedInOutcome(
                            Icon.clock,
                            "Connection Pending",
                            "A connection request has already been sent. Completing task…",
                            Color(0xFFF59E0B),
                        )
                    else -> {
                        // The task description is shown read-only above the composer,
                        // then the optional note + Send.
                        val description = task.description?.takeIf { it.isNotEmpty() }
                        // A blank description is treated like a missing one, so no empty
                        // Description heading appears.
                        if (description != null) {
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(
                                    "Description",
                                    style = Type.sans(12.sp, FontWeight.Medium, color = Palette.secondary),
                                )
                                Text(
                                    description,
                                    style = Type.sans(14.sp, color = Palette.ink),
                                )
                            }
                        }
                        // Send stays enabled with an empty note, since the button's enabled flag
                        // depends only on sending.value.
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                "Add a note (optional)",
                                style = Type.sans(12.sp, FontWeight.Medium, color = Palette.secondary),
                            )
                            // Input is cut to its first 300 characters on every change, so pasting
                            // 350 characters stores 300 and the counter below reads 300/300.
                            RecordTextField(
                                value = note.value,
                                onValueChange = { note.value = it.take(300) },
                                placeholder = "Hi, I'd like to connect…",
                                multiline = true,
                            )
                            Text(
                                "${note.value.length}/300",
                                style = Type.sans(11.sp, color = Palette.secondary),
                                modifier = Modifier.align(Alignment.End),
                            )
                        }
                        // While sending.value is true the button is disabled and relabelled, which
                        // keeps repeat taps from starting a second linkedInConnect call; urn is
                        // already known to be non-null in this branch.
                        InkButton(
                            label = if (sending.value) "Sending…" else "Send Connection Request",
                            enabled = !sending.value,
                            minHeight = 46.dp,
                            icon = Icon.user,
                        ) { linkedInConnect(urn, task, scope, sending, note, status, autoCompleted, actions) }
                    }
                }
            }
        }
    }
}
