/*
 * Models tutorial content blocks as a sealed hierarchy and builds one from j by its kind string.
 * from returns null when kind is absent or unrecognised, so callers can skip blocks they cannot
 * show. Absent fields fall back to defaults: text and labels become empty strings, a cta href
 * becomes "/", and string lists drop entries that are not strings. A note or demo title stays
 * nullable.
 */
package company.thetool.everything.features.settings

/** A content block of a tutorial guide, chosen by the `kind` of its JSON object. */
sealed class TutBlock {
    class Text_(val text: String) : TutBlock()
    class Lead(val text: String) : TutBlock()
    class Note(val title: String?, val text: String) : TutBlock()
    class Bullets(val items: List<String>) : TutBlock()
    class Steps(val items: List<String>) : TutBlock()
    class Shortcut(val keys: List<String>, val label: String) : TutBlock()
    class Heading(val text: String) : TutBlock()
    class Faq(val items: List<TutFaqItem>) : TutBlock()
    class Demo(val title: String?, val caption: String?) : TutBlock()
    class Cta(val href: String, val label: String) : TutBlock()
    class Grid(val items: List<TutGridItem>) : TutBlock()

    companion object {
        fun from(j: SJ): TutBlock? {
            // Non-null string entries of the array under the given key.
            fun strings(key: String): List<String> = j.get(key).array.mapNotNull { it.string }

            // Read once for every kind; kinds without text ignore it.
            val text = j.get("text").string ?: ""
            // The elvis return leaves from before the when is evaluated, so a missing kind never
            // reaches the else branch.
            return when (j.get("kind").string ?: return null) {
                "text" -> Text_(text)
                "lead" -> Lead(text)
                "note" -> Note(j.get("title").string, text)
                "bullets" -> Bullets(strings("items"))
                "steps" -> Steps(strings("items"))
                "shortcut" -> Shortcut(strings("keys"), j.get("label").string ?: "")
                "heading" -> Heading(text)
                "faq" -> Faq(
                    j.get("items").array.map { TutFaqItem(it.get("q").str, it.get("a").str) },
                )
                "demo" -> Demo(j.get("title").string, j.get("caption").string)
                "cta" -> Cta(j.get("href").string ?: "/", j.get("label").string ?: "")
                "grid" -> Grid(
                    j.get("items").array.map { TutGridItem(it.get("title").str, it.get("text").str) },
                )
                else -> null
            }
        }
    }
}
