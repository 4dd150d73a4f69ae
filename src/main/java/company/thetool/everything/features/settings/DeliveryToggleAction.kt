package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Tap action for one [DeliveryChip]: flips the delivery's effective value and writes it via [write].
 * At the top scope (no channel and no account) the value is always written; elsewhere a value equal
 * to the inherited one is written as null, clearing the override.
 */
internal class DeliveryToggleAction(
    private val effective: Map<String, Boolean>,
    private val delivery: String,
    private val scope: NotifScope,
    private val inherited: Map<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val rows: MutableState<List<NotifPrefRow>>,
) : () -> Unit {
    override fun invoke() {
        // A delivery missing from the effective map counts as off, so the first tap turns it on.
        val on = !(effective[delivery] ?: false)
        // && binds tighter than ||. Example: inherited true, toggled to true at a channel scope,
        // gives null, clearing the override.
        val explicit = on.takeIf { scope.channel == null && scope.accountId == null || on != inherited[delivery] }
        write(coroutineScope, saving, rows, scope, value = explicit, channel = delivery)
    }
}
