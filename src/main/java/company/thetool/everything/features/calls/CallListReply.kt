package company.thetool.everything.features.calls

import company.thetool.everything.data.AppJson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Splits a reply into its prose and the fenced JSON block
 * (`{contact_ids, reasons, criteria}`).
 *
 * The LAST fenced block wins, ids are kept only if they are UUIDs
 * (deduplicated), and a block that doesn't parse degrades to no
 * proposal + narrative.
 */
object CallListReply {

    /**
     * Optional "json" tag, then a newline. The lazy body ends each block at the nearest closing
     * fence, and [\s\S] lets it span lines.
     */
    private val fence = Regex("```(?:json)?\\s*\\n([\\s\\S]*?)```")
    private val uuid = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Pull an open fence out of a stream: drop everything from the first
     * "```" on, even an unclosed one.
     */
    fun stripFence(s: String): String =
        s.split("```")
            .first()
            .trim()

    /** @return the narrative (last fenced block removed) and the decoded proposal. */
    fun parse(reply: String): Pair<String, CallListProposal?> {
        val blocks = fence.findAll(reply).toList()
        // With no complete fence, the whole trimmed reply is narrative.
        val last = blocks.lastOrNull()
            ?: return reply.trim() to null
        // removeRange's end is exclusive, hence last + 1.
        var stripped = reply.removeRange(last.range.first, last.range.last + 1)
        stripped = stripped.trim()

        // Malformed JSON or a non-object keeps the narrative and yields no proposal.
        val obj =
            runCatching { AppJson.parse(last.groupValues[1]) as? JsonObject }
                .getOrNull()
                ?: return stripped to null

        // Non-string and non-UUID ids are dropped; distinct keeps first occurrences.
        val ids =
            (obj["contact_ids"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                .filter { uuid.matches(it) }
                .distinct()
        val reasons =
            (obj["reasons"] as? JsonObject).orEmpty().entries.mapNotNull { entry ->
                (entry.value as? JsonPrimitive)
                    ?.takeIf(JsonPrimitive::isString)
                    ?.content
                    ?.take(140)
                    ?.let { entry.key to it }
            }.toMap()
        val criteria =
            (obj["criteria"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                .take(4)
                .map { it.take(60) }

        // Capped at 300 ids after deduplication. Reasons are not filtered to these ids.
        return stripped to CallListProposal(ids.take(300), reasons, criteria)
    }
}
