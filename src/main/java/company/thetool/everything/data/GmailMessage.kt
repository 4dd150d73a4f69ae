package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id is required. Every other key may be absent and takes its default.
 */
@Serializable
data class GmailMessage(
    val id: String,
    @SerialName("thread_id") val threadId: String = "",
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("from_email") val fromEmail: String? = null,
    @SerialName("from_name") val fromName: String? = null,
    @SerialName("to_emails") val toEmails: List<EmailAddress>? = null,
    @SerialName("cc_emails") val ccEmails: List<EmailAddress>? = null,
    val subject: String? = null,
    @SerialName("body_text") val bodyText: String? = null,
    @SerialName("body_html") val bodyHtml: String? = null,
    @SerialName("attachments_meta") val attachmentsMeta: JsonElement? = null,
    val snippet: String? = null,
    @SerialName("is_sent") val isSent: Boolean? = null,
    @SerialName("internal_date") val internalDate: String? = null,
    val clean: Clean? = null,
) {
    /**
     * The message body to show: the plain bodyText when it is non-empty,
     * otherwise the snippet.
     */
    fun getDisplayBody(): String {
        // An empty bodyText also falls back to the snippet. A null snippet gives "".
        val raw = (bodyText?.takeIf { it.isNotEmpty() }
            ?: snippet.orEmpty())
        // Decode HTML entities ("&#8217;" → ’, "&amp;" → &) and normalise line endings.
        val text = raw
            .htmlEntityDecoded()
            .replace("\r\n", "\n").replace("\r", "\n").trim()
        // Client-side quote trim: hide everything from the first quote line
        // down — the `>` quoted chain, an `On … wrote:` header, or an
        // `On … <date> at <time>` continuation. If nothing would remain,
        // keep the full text (a mail that's all quote must never blank out).
        val lines = text.split("\n")
        // -1 means no quote line was found, and the full text is kept.
        var cut = -1
        for (i in lines.indices) {
            val t = lines[i].trim()
            if (
                t.startsWith(">") ||
                (t.startsWith("On ") && t.endsWith("wrote:")) ||
                (t.startsWith("On ") && (" at " in t) && Regex("20\\d\\d").containsMatchIn(t))
            ) { cut = i; break }
        }
        // A cut of 0 means the very first line is a quote, so there is nothing above it and the
        // full text is returned.
        if (cut > 0) {
            // Trimming after the join drops the blank lines that usually sit above the quote; for
            // example, "Thanks\n\n> old" gives "Thanks".
            val trimmed = lines.take(cut).joinToString("\n").trim()
            if (trimmed.isNotEmpty()) return trimmed
        }
        return text
    }

    @Serializable
    data class Clean(
        val body: String? = null,
        val quoted: String? = null,
        val signature: String? = null,
        val forwarded: Boolean? = null,
        val rich: Boolean? = null,
    )
}
