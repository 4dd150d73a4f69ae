package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable

/**
 * The billing cycle menu.
 *
 * @constructor Creates a new deal billing choice.
 *
 * @property deal The deal whose billing cycle is shown.
 * @property model The model that stores the chosen cycle.
 */
internal class DealBillingChoice(
    private val deal: DealRecord,
    private val model: DealDetailModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The same chosen value is sent under "billing_cycle" and copied into billingCycle;
        // renaming one without the other desynchronises them.
        ChoiceMenu(
            value = DealFormat.billing(deal.billingCycle),
            options = DealFormat.billingLabels,
            onChoose = { value ->
                model.update("billing_cycle", value) { it.copy(billingCycle = value) }
            }
        )
    }
}
