package company.thetool.everything.features.growth

import androidx.compose.ui.text.AnnotatedString

object JobText {
    /** Flattens HTML job-description text to plain text. */
    fun plain(raw: String): String {
        val withTags = "<[a-zA-Z/][^>]*>".toRegex()
        // Text with no tags is only trimmed, and its entities stay encoded.
        if (!raw.contains(withTags)) return raw.trim()
        var s = raw
        s = s.replace("(?i)<br\\s*/?>".toRegex(), "\n")
        s = s.replace("(?i)<li[^>]*>".toRegex(), "\n• ")
        s = s.replace("(?i)</(p|div|h[1-6]|ul|ol)>".toRegex(), "\n\n")
        s = s.replace("<[^>]+>".toRegex(), "")
        // Entities are decoded after tags are stripped, so a decoded &lt; is never removed as a
        // tag.
        for ((k, v) in mapOf(
            "&nbsp;" to " ", "&lt;" to "<", "&gt;" to ">",
            "&quot;" to "\"", "&#39;" to "'", "&rsquo;" to "’", "&amp;" to "&",
        )) s = s.replace(k, v)
        return s.replace("[ \\t]+\n".toRegex(), "\n").replace("\n{3,}".toRegex(), "\n\n").trim()
    }

    /** Formats the text with markdownLite. */
    fun markdown(s: String): AnnotatedString = markdownLite(s)
}
