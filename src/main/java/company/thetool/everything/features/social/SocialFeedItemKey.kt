/*
 * Turns a per-item key function into an index lookup over items for lazy list keys.
 */
package company.thetool.everything.features.social

internal class SocialFeedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
