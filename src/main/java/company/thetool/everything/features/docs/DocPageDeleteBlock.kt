/*
 * When invoked, asks the store to delete the captured block by its id.
 */
package company.thetool.everything.features.docs

internal class DocPageDeleteBlock(
    private val store: DocEditorStore,
    private val block: DocBlock,
) : () -> Unit {
    override fun invoke() {
        store.delete(block.id)
    }
}
