/*
 * Key function that ignores its argument and always returns null.
 */
package company.thetool.everything.features.inbox

internal object EmojiGridDefaultKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
