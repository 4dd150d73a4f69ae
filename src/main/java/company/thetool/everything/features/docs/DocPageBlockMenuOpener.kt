/*
 * When invoked, writes this block's id into the shared menu state through setBlockMenu.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

internal class DocPageBlockMenuOpener(
    private val block: DocBlock,
    private val blockMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setBlockMenu(blockMenu, block.id)
    }
}
