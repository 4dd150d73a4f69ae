/*
 * Turns a per-item key function into an index-based one by reading items[it].
 */
package company.thetool.everything.features.docs

private class DocTrashKeyAt(
    private val key: Function1<DocTrashItem, Any>,
    private val items: List<DocTrashItem>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
