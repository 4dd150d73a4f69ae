/*
 * Turns a per-zone key function into an index lookup: index i yields key(items[i]).
 */
package company.thetool.everything.features.meetings

class TimezoneItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
