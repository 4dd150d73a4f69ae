/*
 * Holds the sixteen inbox values captured at construction. When called as a two-argument function
 * with a composer and change flags, it passes those values in a fixed order to restartInboxGroup,
 * followed by the two arguments.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Re-enters the inbox composable group with the captured arguments.
internal class InboxGroupRestartLambda(
    private val tagOpen: MutableState<Boolean>,
    private val tags: MutableState<List<InboxTag>>,
    private val filterOpen: MutableState<Boolean>,
    private val expanded: Boolean,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val loading: Boolean,
    private val checked: Boolean,
    private val onDismiss: () -> Unit,
    private val onSelect: @Composable () -> Unit,
    private val onCreate: () -> Unit,
    private val onFilter: @Composable () -> Unit,
    private val onClose: () -> Unit,
    private val tick: Int,
    private val count: Int,
    private val mode: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * The order must match restartInboxGroup's parameters; swapping two values of the same type,
     * such as the booleans or the ints, would still compile but pass the wrong data.
     */
    public override fun invoke(composer: Composer?, changed: Int?): Unit = restartInboxGroup(
        tagOpen, tags, filterOpen, expanded, enabled, selected, loading, checked,
        onDismiss, onSelect, onCreate, onFilter, onClose, tick, count, mode, composer, changed
    )
}
