package company.thetool.everything.features.growth

import org.json.JSONArray

/** The small HTML reading and writing the form builder needs over a form's content_html. */
internal object FBHTML {
    private val voidTags = setOf("img", "br", "hr", "input", "meta", "link", "source", "wbr")
    private val tagRe = Regex("""<(/?)([a-zA-Z][a-zA-Z0-9-]*)([^>]*?)(/?)>""")
    private val attrRe = Regex("""([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")

    fun escapeText(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun escapeAttr(s: String): String = escapeText(s).replace("\"", "&quot;")

    fun escape(s: String): String = escapeAttr(s)

    fun unescape(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")

    /** A list of strings as a JSON array. */
    fun json(items: List<String>): String = JSONArray(items).toString()

    /** A JSON array of strings back to a list; anything else gives an empty list. */
    fun parseList(s: String?): List<String> {
        if (s.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(s)
            (0 until arr.length()).map { arr.optString(it) }
        }.getOrDefault(emptyList())
    }

    /** The attributes of the first tag in [tag], in order, values unescaped. */
    fun attributes(tag: String): List<Pair<String, String>> {
        val m = tagRe.find(tag) ?: return emptyList()
        return attrRe.findAll(m.groupValues[3]).map { a ->
            val v = a.groups[2]?.value ?: a.groups[3]?.value ?: a.groups[4]?.value ?: ""
            a.groupValues[1] to unescape(v)
        }.toList()
    }

    /** Splits [html] into its top-level nodes: elements (with their children) and non-blank text runs. */
    fun topLevel(html: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var start = 0
        var pos = 0
        for (m in tagRe.findAll(html)) {
            if (depth == 0 && m.range.first > pos) {
                val text = html.substring(pos, m.range.first)
                if (text.isNotBlank()) out += text
            }
            val name = m.groupValues[2].lowercase()
            val closing = m.groupValues[1] == "/"
            val selfClosing = m.groupValues[4] == "/" || name in voidTags
            when {
                closing -> {
                    depth = (depth - 1).coerceAtLeast(0)
                    if (depth == 0) out += html.substring(start, m.range.last + 1)
                }
                selfClosing -> if (depth == 0) out += m.value
                else -> {
                    if (depth == 0) start = m.range.first
                    depth++
                }
            }
            pos = m.range.last + 1
        }
        if (depth > 0) out += html.substring(start)
        else if (pos < html.length && html.substring(pos).isNotBlank()) out += html.substring(pos)
        return out
    }

    /** `<p></p>`, `<p> </p>` or `<p><br></p>`: the spacing a rich-text editor leaves. */
    fun isEmptyParagraph(node: String): Boolean =
        Regex("""^\s*<p[^>]*>\s*(<br\s*/?>)?\s*</p>\s*$""", RegexOption.IGNORE_CASE).matches(node)

    /** The definition kind a top-level node stands for: row, button, field, title or content. */
    fun kind(html: String): String = when {
        html.contains("data-columns") -> "row"
        html.contains("data-form-button") -> "button"
        html.contains("data-form-field") -> "field"
        Regex("""^\s*(<p[^>]*>\s*(<br\s*/?>)?\s*</p>\s*)*<h1[\s>]""", RegexOption.IGNORE_CASE).containsMatchIn(html) -> "title"
        else -> "content"
    }

    /** Every field tag (`<div … data-form-field …></div>`) inside [html], in order. */
    fun fieldTags(html: String): List<String> =
        Regex("""<div\b[^>]*\bdata-form-field\b[^>]*>\s*</div>""").findAll(html).map { it.value }.toList()

    /** The text of [html], tags dropped and entities read. */
    fun text(html: String): String = unescape(html.replace(Regex("<[^>]*>"), " ")).replace(Regex("\\s+"), " ").trim()

    /** [html] with the field tag whose data-key is [key] replaced by [tag]. */
    fun replaceField(html: String, key: String, tag: String): String {
        val old = fieldTags(html).firstOrNull { t -> attributes(t).any { it.first == "data-key" && it.second == key } }
            ?: return html
        return html.replace(old, tag)
    }

    /** "Short answer" → "short_answer": the base of a new field key. */
    fun slug(s: String): String =
        s.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "field" }
}
