/*
 * Turns a per-item key function into a lookup by position, so keys come from the items rather than
 * their indices.
 */
package company.thetool.everything.features.sequences

internal class SeqItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(position: Int): Any {
        return key(items[position])
    }
}
