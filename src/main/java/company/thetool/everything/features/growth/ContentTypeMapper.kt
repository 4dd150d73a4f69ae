/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

class ContentTypeMapper(
    private val contentType: (SJ) -> Any?,
    private val items: List<SJ>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
