package company.thetool.everything.features.agent

import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppJson
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The fenced blocks the agent writes for the app to render as cards (```email-draft, ```message-draft),
 * and the memory of which drafts went out, kept across launches by fingerprint.
 */
object AgentBlocks {
    private const val SENT_KEY = "agent.sentDrafts"
    private val types = setOf("email-draft", "message-draft")

    /** The card type a code fence's language names, or null for plain code. */
    fun type(lang: String?): String? = lang?.trim()?.lowercase()?.takeIf { it in types }

    /** The block's JSON object, or null while it is incomplete or not JSON. */
    fun obj(source: String): JsonObject? = runCatching { AppJson.parse(source) as? JsonObject }.getOrNull()

    /** A trimmed, non-empty string value. */
    fun s(value: JsonElement?): String? = value.string?.trim()?.takeIf { it.isNotEmpty() }

    fun fingerprint(source: String): String =
        MessageDigest.getInstance("SHA-256").digest(source.trim().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    fun wasSent(fingerprint: String): Boolean =
        EverythingApp.prefs.getStringSet(SENT_KEY, emptySet())?.contains(fingerprint) == true

    fun rememberSent(fingerprint: String) {
        val sent = EverythingApp.prefs.getStringSet(SENT_KEY, emptySet()).orEmpty() + fingerprint
        EverythingApp.prefs.edit().putStringSet(SENT_KEY, sent).apply()
    }
}

/** The one-line summary of a tool call: its label and, when there is one, its detail. */
object AgentToolRow {
    fun summary(call: AgentToolCall): String = call.detail?.let { "${call.label} $it" } ?: call.label
}

/** A prompt cut around its mention tokens: [token] is set on a segment that is one. */
internal object PromptSplit {
    data class Part(val text: String, val token: String?, val space: Boolean)

    fun split(prompt: String, tokens: Set<String>): List<Part> {
        val out = ArrayList<Part>()
        // Longest tokens first, so "@Ann Lee" wins over "@Ann".
        val ordered = tokens.filter { it.isNotEmpty() }.sortedByDescending { it.length }
        var i = 0
        val word = StringBuilder()
        fun flushWord(space: Boolean) {
            if (word.isNotEmpty()) out.add(Part(word.toString(), null, space))
            word.clear()
        }
        while (i < prompt.length) {
            val token = ordered.firstOrNull { prompt.startsWith(it, i) }
            if (token != null && (i == 0 || prompt[i - 1].isWhitespace())) {
                flushWord(false)
                i += token.length
                val space = i < prompt.length && prompt[i].isWhitespace()
                out.add(Part(token, token, space))
                while (i < prompt.length && prompt[i] == ' ') i++
                continue
            }
            val c = prompt[i]
            if (c == ' ') {
                flushWord(true)
                while (i < prompt.length && prompt[i] == ' ') i++
                continue
            }
            word.append(c)
            i++
        }
        flushWord(false)
        return out
    }
}

/**
 * Frames of the spoked mark, as SVG paths in a 256 viewport: twelve spokes round the centre
 * whose lengths breathe ([pulse]) or travel round ([wave]).
 */
internal object ClaudeSpokeFrames {
    private const val SPOKES = 12

    private fun frame(length: (Int) -> Double): String = buildString {
        for (k in 0 until SPOKES) {
            val angle = 2 * Math.PI * k / SPOKES
            val half = 0.09
            val r = 18.0 + 100.0 * length(k)
            fun pt(rad: Double, a: Double) = "%.1f %.1f".format(Locale.ROOT, 128 + rad * Math.cos(a), 128 + rad * Math.sin(a))
            append("M").append(pt(18.0, angle - half)).append(" L").append(pt(r, angle - half / 2))
            append(" L").append(pt(r, angle + half / 2)).append(" L").append(pt(18.0, angle + half)).append(" Z ")
        }
    }

    val pulse: List<String> = List(12) { f -> val s = 0.7 + 0.3 * Math.sin(2 * Math.PI * f / 12); frame { s } }
    val wave: List<String> = List(12) { f -> frame { k -> 0.75 + 0.25 * Math.cos(2 * Math.PI * (k - f) / SPOKES) } }
}
