/*
 * Turns a per-recording content-type function into a lookup by index; items[i] throws for an
 * out-of-range index.
 */
package company.thetool.everything.features.meetings

internal class ItemContentTypeAt(
    private val contentType: (MtgRecording) -> Any?,
    private val items: List<MtgRecording>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
