/*
 * Returns null for every item, whatever argument it is given.
 */
package company.thetool.everything.features.inbox

internal object EmojiGridDefaultKeyAlt : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
