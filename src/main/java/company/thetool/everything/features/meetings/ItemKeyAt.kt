/*
 * Turns a per-recording key function into a lookup by index into items.
 */
package company.thetool.everything.features.meetings

internal class ItemKeyAt(
    private val key: (MtgRecording) -> Any,
    private val items: List<MtgRecording>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
