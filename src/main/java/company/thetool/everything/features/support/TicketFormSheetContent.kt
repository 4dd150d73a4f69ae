/*
 * Renders the body of a sheet for creating a support ticket: a header, a scrolling form of
 * labelled inputs, an optional error line and a Cancel/Create row. Every form value lives in a
 * MutableState handed in by the caller, so the inputs write into state the caller owns and the
 * sheet recomposes when it changes. The Create control passes those same states, the scope and the
 * callbacks on to submit. Both its look and whether it responds follow canSubmit, a plain Boolean
 * fixed when the object is built.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope

/**
 * Because canSubmit is a plain Boolean captured at construction, the Create control only changes
 * state when a new instance is built with a fresh value.
 */
internal class TicketFormSheetContent(private val onDismiss: () -> Unit, private val subject: MutableState<String>, private val details: MutableState<String>, private val priority: MutableState<String>, private val loadedCategories: MutableState<List<TicketCategory>>, private val categoryId: MutableState<String?>, private val picking: MutableState<SupportPickKind?>, private val requester: MutableState<SupportPick?>, private val company: MutableState<SupportPick?>, private val loadedMembers: MutableState<List<SupportMember>>, private val assignee: MutableState<String?>, private val failure: MutableState<String?>, private val canSubmit: Boolean, private val scope: CoroutineScope, private val onCreated: (TicketRecord) -> Unit, private val saving: MutableState<Boolean>) {

        @Composable
        operator fun invoke(columnScope: ColumnScope) {
            SheetHeader("New ticket", onDismiss)
            // Scroll is applied before padding, so the gutter scrolls together with the content.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                FormField("Subject") {
                    SubjectInput(subject)
                }
                FormField("Description") {
                    DescriptionInput(details)
                }
                // Each field gets weight 1f, so the pair splits the row width equally, and top
                // alignment keeps the labels level when one field is taller.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    FormField("Priority", Modifier.weight(1f)) { PriorityInput(priority) }
                    FormField("Category", Modifier.weight(1f)) { CategoryInput(loadedCategories, categoryId) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Requester and Company share the single picking state, so which kind of pick
                    // is in progress is held in one place for both fields.
                    FormField("Requester", Modifier.weight(1f)) { RequesterInput(picking, requester) }
                    FormField("Company", Modifier.weight(1f)) { CompanyInput(picking, company) }
                }
                FormField("Assignee") { AssigneeInput(loadedMembers, assignee) }
                // The error text appears only while failure holds a non-null message.
                failure.value?.let { msg ->
                    Text(msg, style = Type.sans(13.sp, color = Palette.danger))
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted spacer takes the leftover width, pushing both buttons to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    OatButton("Cancel", onClick = onDismiss)
                    // The same flag drives the fill's alpha and the tap handler, so with canSubmit
                    // false the pill is drawn at 0.35 opacity and ignores taps.
                    Box(
                        Modifier.height(38.dp)
                            .background(Palette.ink.copy(alpha = if (canSubmit) 1f else 0.35f), capsule)
                            .tap(enabled = canSubmit) {
                                // canSubmit is passed through again, so submit receives the same
                                // flag that enabled the tap.
                                submit(canSubmit, scope, onDismiss, onCreated, saving, subject, details, priority, categoryId, assignee, requester, company, failure)
                            }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label reads "Creating…" while saving is true.
                        Text(
                            if (saving.value) "Creating…" else "Create ticket",
                            style = Type.sans(15.sp, FontWeight.SemiBold, Palette.onInk)
                        )
                    }
                }
                // Adds room below the buttons at the end of the scrolled content.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
