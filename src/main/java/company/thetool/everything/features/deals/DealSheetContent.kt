/*
 * Builds the deal sheet as a header followed by the form body inside the shared record sheet body.
 * It holds no state of its own: each MutableState it receives goes straight through to
 * DealFormSheetBody, so the caller owns the form state and the body reads and writes those same
 * instances.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.records.RecordSheetBody
import company.thetool.everything.ui.kit.SheetHeader
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** The sheet's header and its body, wrapped by [RecordSheetBody]. */
internal class DealSheetContent(
    private val editing: DealRecord?,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val pipelineId: String,
    private val onSaved: (DealRecord) -> Unit,
    private val name: MutableState<String>,
    private val stage: MutableState<String?>,
    private val stages: MutableState<List<DealStage>>,
    private val open: MutableState<String?>,
    private val priority: MutableState<String>,
    private val currency: MutableState<String>,
    private val oneTime: Boolean,
    private val cycleUnit: String,
    private val amount: MutableState<String>,
    private val userCount: MutableState<String>,
    private val billingCycle: MutableState<String>,
    private val contractLength: MutableState<String>,
    private val contractUnit: MutableState<String>,
    private val discountType: MutableState<String>,
    private val discountValue: MutableState<String>,
    private val autoRenewal: MutableState<Boolean>,
    private val startDate: MutableState<LocalDate?>,
    private val closeDate: MutableState<LocalDate?>,
    private val people: MutableState<List<DealPick>>,
    private val picking: MutableState<String?>,
    private val companies: MutableState<List<DealPick>>,
    private val description: MutableState<String>,
    private val notes: MutableState<String>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val loadedRate: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A null editing record means a new deal; any record switches the title to "Edit Deal".
        // Closing the header calls the caller's onDismiss directly.
        SheetHeader(
            title = if (editing == null) "New Deal" else "Edit Deal",
            onClose = onDismiss,
        )
        RecordSheetBody {
            // Arguments are positional, so their order must match DealFormSheetBody's parameters
            // exactly. Many neighbours share a type, such as the MutableState<String> fields, so a
            // swap would still compile but cross-wire two fields. Note that onSaved comes before
            // onDismiss here, unlike this class's own constructor. The built body is then invoked
            // at once with the lambda's receiver.
            DealFormSheetBody(
                editing, scope, pipelineId, onSaved, onDismiss,
                name, stage, stages, open, priority, currency, oneTime, cycleUnit, amount,
                userCount, billingCycle, contractLength, contractUnit, discountType, discountValue,
                autoRenewal, startDate, closeDate, people, picking, companies, description, notes,
                error, saving, loadedRate,
            )(this)
        }
    }
}
