/*
 * Adapts a per-item content-type function into an index-based one by reading items[i].
 */
package company.thetool.everything.features.docs

private class DocTrashContentTypeAt(
    private val contentType: Function1<DocTrashItem, Any>,
    private val items: List<DocTrashItem>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = contentType(items[i])
}
