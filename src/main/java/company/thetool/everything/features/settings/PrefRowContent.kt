package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * The delivery chips for one [PrefRow]: one toggle for each of [NotifCatalog.deliveries] that the
 * event supports, marked as overridden when the row sets its own value for that delivery.
 */
internal class PrefRowContent(
    private val event: NotifEvent,
    private val effective: Map<String, Boolean>,
    private val own: NotifPrefRow?,
    private val scope: NotifScope,
    private val coroutineScope: CoroutineScope,
    private val inherited: Map<String, Boolean>,
    private val saving: MutableState<Boolean>,
    private val rows: MutableState<List<NotifPrefRow>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Chips follow the order of NotifCatalog.deliveries, and deliveries the event does not
        // support get no chip.
        NotifCatalog.deliveries.filter(event.supports::contains).forEach { delivery ->
            val on = effective[delivery] ?: false
            // With no own row, nothing counts as overridden.
            val overridden = own?.value(delivery) != null
            // The action is rebuilt whenever these keys change, so a tap never flips a stale
            // effective value.
            val onToggle = remember(effective, delivery, scope, coroutineScope, inherited) {
                DeliveryToggleAction(effective, delivery, scope, inherited, coroutineScope, saving, rows)
            }
            // Every chip reads the same saving flag, so one write marks all chips in flight.
            DeliveryChip(label = delivery, on = on, overridden = overridden, inFlight = saving.value, onToggle)
        }
    }
}
