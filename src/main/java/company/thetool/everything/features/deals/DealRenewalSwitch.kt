package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import company.thetool.everything.features.records.RecordMiniSwitch

/**
 * The deal's auto-renewal switch.
 *
 * @constructor Creates a new deal renewal switch.
 *
 * @property deal The deal whose auto-renewal flag is shown.
 * @property model The model that stores the new flag.
 */
internal class DealRenewalSwitch(
    private val deal: DealRecord,
    private val model: DealDetailModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Every toggle writes straight through the model under "auto_renewal" with no
        // confirmation, and the switch shows deal.autoRenewal rather than its own state.
        RecordMiniSwitch(
            checked = deal.autoRenewal,
            onChange = { value ->
                model.update("auto_renewal", value) { it.copy(autoRenewal = value) }
            }
        )
    }
}
