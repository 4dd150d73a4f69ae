/*
 * Maps a list index to a key by applying key to the item at that index.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

class ItemKeyMapper(private val key: (SJ) -> Any, private val items: List<SJ>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
