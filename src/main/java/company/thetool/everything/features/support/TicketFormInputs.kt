/*
 * Exposes the new-ticket form's fields as composables that read and write the caller's
 * MutableState holders, and submits the form. The requester and company cells never set their own
 * value: a tap only sets the shared picking holder to the kind to pick, and the cell shows
 * whatever requester or company holds. submit reads every holder inside its coroutine, sends one
 * map to SupportService.createTicket, and reports back through saving and failure.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The new-ticket form's inputs over the caller's state holders (see TicketFormSheetContent), and
// its submit.

@Composable
internal fun SubjectInput(subject: MutableState<String>) = SubjectFieldContent(subject)()

/**
 * Each XxxContent(...) call returns content that the trailing () invokes at once, so these inputs
 * only bind the holders.
 */
@Composable
internal fun DescriptionInput(details: MutableState<String>) = DetailsFieldContent(details)()

@Composable
internal fun PriorityInput(priority: MutableState<String>) = PriorityMenuContent(priority)()

@Composable
internal fun CategoryInput(categories: MutableState<List<TicketCategory>>, categoryId: MutableState<String?>) =
    CategoryMenuContent(categories, categoryId)()

@Composable
internal fun AssigneeInput(members: MutableState<List<SupportMember>>, assignee: MutableState<String?>) =
    AssigneeMenuContent(members, assignee)()

/** The requester cell: a tap opens the contact picker. */
@Composable
internal fun RequesterInput(picking: MutableState<SupportPickKind?>, requester: MutableState<SupportPick?>) {
    // The tap only records that a contact is being picked; the label shows the current requester.
    Box(Modifier.tap { picking.value = SupportPickKind.Contact }) {
        // Passes SelectLabel's receiver scope on to the requester label content.
        SelectLabel { RequesterLabelContent(requester)(this) }
    }
}

/** The company cell: a tap opens the company picker. */
@Composable
internal fun CompanyInput(picking: MutableState<SupportPickKind?>, company: MutableState<SupportPick?>) {
    // Same as the requester cell, but sets the pick kind to Company.
    Box(Modifier.tap { picking.value = SupportPickKind.Company }) {
        SelectLabel {
            // Read once so the null check below smart-casts.
            val pick = company.value
            if (pick != null) {
                SupportCompanyLogo(pick.name, pick.domain, pick.logoUrl, 20.dp)
                Text(pick.name, maxLines = 1, style = Type.sans(15.sp, color = Palette.ink))
            } else {
                // Placeholder in secondary colour when no company is picked.
                Text("Search company…", maxLines = 1, style = Type.sans(15.sp, color = Palette.secondary))
            }
        }
    }
}

/** Creates the ticket from the form's holders (as TicketFormSheet's submit does): closes the sheet
 *  and reports the new ticket, or shows the failure under the buttons. */
internal fun submit(
    canSubmit: Boolean, scope: CoroutineScope, onDismiss: () -> Unit, onCreated: (TicketRecord) -> Unit,
    saving: MutableState<Boolean>, subject: MutableState<String>, details: MutableState<String>,
    priority: MutableState<String>, categoryId: MutableState<String?>, assignee: MutableState<String?>,
    requester: MutableState<SupportPick?>, company: MutableState<SupportPick?>, failure: MutableState<String?>,
) {
    // Does nothing while the form is invalid or a save is already running.
    if (!canSubmit || saving.value) return
    scope.launch {
        // saving stays true for the whole request and is cleared after either outcome.
        saving.value = true
        try {
            // The subject is trimmed. A blank description becomes null. Unset category, assignee,
            // requester and company go as null ids.
            val ticket = SupportService.createTicket(
                mapOf(
                    "subject" to subject.value.trim(),
                    "description" to details.value.trim().ifEmpty { null },
                    "priority" to priority.value,
                    "category_id" to categoryId.value,
                    "assignee_user_id" to assignee.value,
                    "requester_contact_id" to requester.value?.id,
                    "company_id" to company.value?.id,
                )
            )
            // On success: haptic feedback, close the sheet, then report the ticket only if
            // createTicket returned one.
            Haptic.success()
            onDismiss()
            if (ticket != null) onCreated(ticket)
        } catch (e: Exception) {
            // Shows the exception's message, or a fixed fallback when it has none.
            Haptic.warning()
            failure.value = e.message ?: "Couldn't create the ticket"
        }
        // Reached after both success and failure, because the catch does not rethrow.
        saving.value = false
    }
}
