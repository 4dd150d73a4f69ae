package company.thetool.everything.features.meetings

object MtgText {

    private val urlPattern = Regex("https?://[^\\s<>\"')\\]]+")

    // Converts Meetings' HTML summaries/notes to readable plain text, keeping link targets.
    fun plainFromHtml(html: String): String {
        var result = html
        listOf(
            "(?i)<br\\s*/?>" to "\n",
            "(?i)</p>" to "\n\n",
            "(?i)</div>" to "\n",
            "(?i)<li[^>]*>" to "• ",
            "(?i)</li>" to "\n",
            "(?i)</h[1-6]>" to "\n\n",
        ).forEach { (regex, replacement) -> result = result.replace(Regex(regex), replacement) }
        // Keep each link's destination by rendering it as "text (url)".
        result =
            result.replace(Regex("""(?i)<a[^>]*href="([^"]+)"[^>]*>(.*?)</a>"""), "$2 ($1)")
        // Runs after the anchor rewrite; stripping tags first would drop every href.
        result = result.replace(Regex("<[^>]+>"), "")
        // Entities are decoded only after tags are stripped, so an escaped "&lt;b&gt;" survives as
        // literal text.
        listOf(
            "&nbsp;" to " ",
            "&lt;" to "<",
            "&gt;" to ">",
            "&quot;" to "\"",
            "&#39;" to "'",
            "&apos;" to "'",
            "&amp;" to "&",
        ).forEach { (entity, char) -> result = result.replace(entity, char) }
        // A link whose visible text IS its URL came through as "url (url)".
        result = result.replace(Regex("""(?<!\S)([^()\s]+) \(\1\)"""), "$1")
        // Closing tags stack newlines, e.g. "</p></div>" gives three; runs of three or more become
        // one blank line.
        return result.replace(Regex("\n{3,}"), "\n\n").trim()
    }

    // Tells HTML content apart from plain text.
    fun isHtml(s: String): Boolean = Regex("</?[a-z][\\s\\S]*>", RegexOption.IGNORE_CASE).containsMatchIn(s)

    // Removes the attachments block from summary HTML: either the comment-marked section or, failing that,
    // a trailing bold "Attachments" label followed by links. Trailing breaks and whitespace go as well.
    fun stripAttachments(s: String?): String {
        if (s == null) return ""
        var out = s.replace(Regex("<!--everything-attachments-->[\\s\\S]*?<!--/everything-attachments-->"), "")
        // Unchanged output means no marked section existed, so only then try the label pattern.
        if (out == s) {
            out = out.replace(
                Regex("""(?i)(?:<br\s*/?>|\s|&nbsp;)*<(?:b|strong)>\s*Attachments\s*</(?:b|strong)>(?:<br\s*/?>|\s|&nbsp;)*(?:<a\b[^>]*>[\s\S]*?</a>(?:<br\s*/?>|\s|&nbsp;)*)+$"""),
                "",
            )
        }
        return out.replace(Regex("""(?i)(?:\s|<br\s*/?>|&nbsp;)+$"""), "")
    }

    // Every http(s) URL in a plain string, without trailing punctuation.
    fun urls(text: String): List<String> = urlPattern.findAll(text).map { it.value.trimEnd('.', ',', ';') }.toList()

    // The same scan, returning where each URL sits so it can be styled in place.
    fun urlRanges(text: String): List<IntRange> = urlPattern.findAll(text).map { m ->
        val end = m.value.trimEnd('.', ',', ';').length
        m.range.first..<m.range.first + end
    }.toList()

    // Removes clock stamps such as "[0:00]" or "[1:02:03]" from transcript text.
    fun stripStamps(s: String): String = s.replace(Regex("""\s*\[(\d{1,2}:)?\d{1,2}:\d{2}\]"""), "")
}
