package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

/** Drag-handle callback that marks this block's row as the one being moved. */
internal class DocRowDragStarter(
    private val block: DocBlock,
    private val movingRow: MutableState<String?>,
) : () -> Unit {
    /**
     * Sets this block's id as the moving row each time the handle fires.
     */
    override fun invoke() = setMovingRow(movingRow, block.id)
}
