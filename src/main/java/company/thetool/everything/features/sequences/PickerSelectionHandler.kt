package company.thetool.everything.features.sequences

import company.thetool.everything.ui.kit.PickerOption

import kotlinx.coroutines.CoroutineScope

/**
 * Handles a picker selection inside a sequence item's menu by forwarding it,
 * together with the captured state, to [onPickerOptionSelected].
 */
internal class PickerSelectionHandler(
    private val options: List<SeqPosition>,
    private val store: SeqListStore,
    private val scope: CoroutineScope,
    private val item: SeqListItem,
    private val selected: List<String>,
) : (PickerOption) -> Unit {
    /**
     * The five captured values are fixed when the handler is built, so every selection forwards
     * that same state along with the option.
     */
    override fun invoke(option: PickerOption) {
        onPickerOptionSelected(options, store, scope, item, selected, option)
    }
}
