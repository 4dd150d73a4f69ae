/*
 * Turns a per-item key function into an index-based one that reads items[index].
 */
package company.thetool.everything.features.tasks

internal class TasksBoardItemKey(private val key: (Any?) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
