package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable

/**
 * The priority menu.
 *
 * @constructor Creates a new deal priority choice.
 *
 * @property deal The deal whose priority is shown.
 * @property model The model that stores the chosen priority.
 */
internal class DealPriorityChoice(
    private val deal: DealRecord,
    private val model: DealDetailModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The chosen option is sent under "priority" and copied into priority; the menu shows
        // DealFormat.priority of the stored value.
        ChoiceMenu(
            value = DealFormat.priority(deal.priority),
            options = DealFormat.priorityLabels,
            onChoose = { value ->
                model.update("priority", value) { it.copy(priority = value) }
            }
        )
    }
}
