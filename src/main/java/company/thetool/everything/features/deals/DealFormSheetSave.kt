/*
 * Gathers the deal form's state holders and callbacks into one suspendable object, so the save
 * action can be launched later with a single call. Because it keeps the MutableState objects
 * themselves rather than their values, save sees whatever the fields hold at the moment invoke
 * runs, not what they held when this object was built.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Coroutine body of the save action: hands every form field state to the sheet's save routine. */
internal class DealFormSheetSave(
    private val editing: DealRecord?,
    private val pipelineId: String?,
    private val onSaved: (DealRecord) -> Unit,
    private val onDismiss: () -> Unit,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val contractLength: MutableState<String>,
    private val contractUnit: MutableState<String>,
    private val amount: MutableState<String>,
    private val loadedRate: MutableState<String>,
    private val billingCycle: MutableState<String>,
    private val description: MutableState<String>,
    private val stage: MutableState<String?>,
    private val currency: MutableState<String>,
    private val startDate: MutableState<LocalDate?>,
    private val closeDate: MutableState<LocalDate?>,
    private val priority: MutableState<String>,
    private val userCount: MutableState<String>,
    private val autoRenewal: MutableState<Boolean>,
    private val discountType: MutableState<String>,
    private val discountValue: MutableState<String>,
    private val notes: MutableState<String>,
    private val people: MutableState<List<DealPick>>,
    private val companies: MutableState<List<DealPick>>,
) {

    /**
     * Must run inside a coroutine because save is a suspend function. This wrapper adds no checks
     * or state changes of its own.
     */
    suspend operator fun invoke() {
        // The arguments are positional, and many share the type MutableState<String>, so their
        // order must match save's parameters exactly. A swap would still compile and would
        // silently store one field's text under another.
        save(
            editing,
            pipelineId,
            onSaved,
            onDismiss,
            name,
            error,
            saving,
            contractLength,
            contractUnit,
            amount,
            loadedRate,
            billingCycle,
            description,
            stage,
            currency,
            startDate,
            closeDate,
            priority,
            userCount,
            autoRenewal,
            discountType,
            discountValue,
            notes,
            people,
            companies,
        )
    }
}
