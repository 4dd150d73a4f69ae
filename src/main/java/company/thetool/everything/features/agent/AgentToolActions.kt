package company.thetool.everything.features.agent

import company.thetool.everything.data.AppJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Derives the side effects of an agent tool call: navigation and doc/record in-flight state.
 *
 * › `update_doc` marks its doc as being written while the call runs;
 * › record writes mark their target record as busy;
 * › `navigate` / `apply_table_filters` / `open_saved_view` / `create_saved_view` route the workspace,
 *   and `create_doc` / `manage_record` create navigate to the thing they made.
 *
 * "Did the call succeed" is read from the result: a failed call settles its in-flight state and
 * navigates nowhere.
 */
object AgentToolActions {

    /** `manage_record` resource names whose detail pages have a `/<route>/<id>` URL. */
    val resourceRoute: Map<String, String> = mapOf(
        "person" to "people",
        "contact" to "people",
        "company" to "companies",
        "deal" to "deals",
        "ticket" to "tickets",
        "job" to "jobs",
        "document" to "contracts",
        "plan" to "plans",
        "sequence" to "sequences",
        "template" to "templates",
    )

    /**
     * Writes whose target record is identified by an input field (the id), paired with the input field
     * holding the written data, if any.
     */
    val recordWriteTools: Map<String, Pair<String, String?>> = mapOf(
        "manage_record" to ("id" to "data"),
        "update_custom_record" to ("record_id" to "data"),
        "set_custom_field_value" to ("entity_id" to null),
        "set_custom_field_values_batch" to ("entity_id" to null),
        "set_notes" to ("entity_id" to null),
        "append_note" to ("entity_id" to null),
        "apply_tag" to ("entity_id" to null),
        "remove_tag" to ("entity_id" to null),
        "update_contact_research" to ("contact_id" to null),
        "update_company_research" to ("company_id" to null),
        "enrich_person_email" to ("person_id" to null),
        "set_company_contact_role" to ("contact_id" to null),
        "create_buying_group" to ("company_id" to null),
    )

    /** Tools whose successful result carries an app route to route the live view at, with its max length. */
    val navigatingTools: Map<String, Int> = mapOf(
        "navigate" to 512,
        "apply_table_filters" to 16384, // filter state can make the path long
        "open_saved_view" to 512,
        "create_saved_view" to 512,
    )

    fun bareName(raw: String?): String? =
        raw?.let {
            // For example, "mcp__claude_ai_everything__update_doc" gives "update_doc" and
            // "everything__navigate" gives "navigate"; names without the `everything__` part give
            // null.
            Regex("^(?:mcp__)?(?:claude_ai_)?everything__(.+)$").find(it)?.groupValues?.get(1)
        }

    private val uuid = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)

    /** Ids that gate marking a record busy are validated, never trusted. */
    fun isUUID(s: String?): Boolean = s != null && s.matches(uuid)

    /** Trim-and-empty-to-null — the model's strings can be padded or blank, neither of which should dim a record or be navigated. */
    fun str(v: JsonElement?): String? = v.string?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A model-supplied app route, validated before it becomes the in-app workspace route, so no scheme,
     * host, or control byte gets through.
     */
    fun safeAppPath(raw: JsonElement?, max: Int = 512): String? {
        val s = str(raw) ?: return null
        // A leading "//" would be read as a protocol-relative URL naming a host, so only
        // single-slash paths pass.
        if (!s.startsWith("/") || s.startsWith("//")) return null
        // The space and everything below it, plus DEL, are rejected outright rather than stripped.
        if (s.any { it.code <= 0x20 || it.code == 0x7F }) return null
        // Truncation runs after validation and keeps the leading "/": a 600-character path with
        // max 512 keeps its first 512 characters.
        return s.take(max)
    }

    /**
     * Unwrap the CLI's MCP envelope (`{ content: [{type:'text', text}] }`) to the object it carries — the
     * result shape every `everything__*` tool handler returns. `null` when there isn't one.
     */
    fun parseResult(content: JsonElement?): JsonObject? = coerce(content)?.let { unwrap(it) }

    /** The text a `content: [{type:'text', text}]` array carries — pieces joined in order, or null when
     *  there are none. A part's `text` may itself be an object with a nested `text`; parts with neither
     *  are skipped. */
    private fun textOf(content: JsonElement?): String? = content.string ?: when (content) {
        is JsonArray -> {
            // An empty array, or one whose parts all lack text, gives null rather than an empty
            // string.
            if (content.isEmpty()) null
            else content.mapNotNull { (it.field("text").string ?: it.field("text").field("text").string) }
                .takeIf { it.isNotEmpty() }
                ?.joinToString("\n")
        }
        else -> null
    }

    /**
     * A payload object from whatever `result.content` arrives as — an object directly, a JSON string, or
     * an MCP `[{type:'text', text}]` array (coerced through its text). `null` otherwise.
     */
    private fun coerce(content: JsonElement?): JsonObject? = when (content) {
        is JsonObject -> content
        is JsonArray -> textOf(content)?.let { coerce(JsonPrimitive(it)) }
        is JsonPrimitive -> if (content.isString) runCatching { AppJson.parse(content.content) as? JsonObject }.getOrNull() else null
        else -> null
    }

    /**
     * Strip MCP `content` envelopes to the actual payload with the real tree, never a regex over the text.
     * A payload with its own top-level id/path is the data, so it is returned as is.
     */
    private fun unwrap(obj: JsonObject): JsonObject {
        // A string `path` or `id` at the top level marks real data, even if envelope keys sit
        // beside it.
        if (obj["path"].string != null || obj["id"].string != null) return obj
        // An object made only of envelope keys is still an envelope.
        val keys = setOf("content", "isError", "is_error", "structuredContent")
        // An object is unwrapped when it holds a `content` array, or when it is non-empty and made
        // only of envelope keys; anything else is payload.
        if ((obj.isEmpty() || !obj.keys.all { it in keys }) && obj["content"] !is JsonArray) return obj
        val text = textOf(obj["content"]) ?: return obj
        // The text may itself be another envelope, so recursion continues until an object with no
        // envelope shape is reached.
        val inner = coerce(JsonPrimitive(text))
        return if (inner != null) unwrap(inner) else obj
    }

    /** A tool call just started or finished its arguments — mark what it is about to write. */
    fun onUse(rawName: String?, input: JsonElement?) {
        val bare = bareName(rawName) ?: return // not one of the app's tools, nothing to do
        // Non-object input is treated as empty, so every field lookup yields null.
        val obj = input as? JsonObject ?: JsonObject(emptyMap())
        // `update_doc` only marks its doc as being written; other writes go through `recordWriteTools`.
        if (bare == "update_doc") {
            str(obj["doc_id"])?.let(AgentUI::markDocWriting)
            return
        }
        val (idField, dataField) = recordWriteTools[bare] ?: return
        // `manage_record` is the one overloaded tool — only the create / update / delete actions write a
        // record.
        if (bare == "manage_record" && str(obj["action"]) !in listOf("update", "create", "delete")) return
        // A missing or non-UUID id marks nothing busy.
        val id = str(obj[idField])?.takeIf(::isUUID) ?: return
        // The marked fields are the keys of the data object; they are empty when the tool has no
        // data field or its value is not an object.
        AgentUI.markRecordBusy(id, dataField?.let { (obj[it] as? JsonObject)?.keys?.toList() ?: emptyList() } ?: emptyList())
    }

    /** A tool call resolved (or errored): settle any in-flight write, then decide the workspace route it earned. */
    fun onResult(rawName: String?, input: JsonElement?, result: JsonElement?): AgentNavigation? {
        val bare = bareName(rawName) ?: return null
        val obj = input as? JsonObject ?: JsonObject(emptyMap())
        val r = parseResult(result)
        // Failure is only an `error` string in the parsed result, so a missing or unparseable
        // result does not count as failed.
        val failed = r?.get("error").string != null

        // Always settle the in-flight state a write raised — a failed record write must un-dim its target too.
        if (bare == "update_doc") {
            str(obj["doc_id"])?.let(AgentUI::clearDocWriting)
            return null
        }
        // The busy mark is cleared before the failure check, keyed by the same id field `onUse`
        // read.
        if (bare in recordWriteTools.keys) str(obj[recordWriteTools.getValue(bare).first])?.let(AgentUI::clearRecordBusy)

        // A failed call doesn't navigate.
        if (failed) return null

        return when (bare) {
            in navigatingTools -> navigatingTools.getValue(bare).let { max ->
                val p = safeAppPath(r?.get("path"), max) ?: return null
                // `new_tab` is only honoured when it is literally true, and the title is capped at
                // 120 characters.
                AgentNavigation(p, str(r?.get("reason")), r?.get("new_tab").boolValue == true, str(r?.get("title"))?.take(120))
            }
            "create_doc" -> str(r?.get("id"))?.takeIf(::isUUID)?.let { id ->
                AgentUI.markDocWriting(id) // mark it as being written before navigating to it
                AgentNavigation("/docs/$id", "Opening the new doc")
            }
            "manage_record" -> if (str(obj["action"]) == "create") {
                // A missing resource becomes "", which has no route, so no navigation happens;
                // matching ignores case.
                val resource = (str(obj["resource"]) ?: "").lowercase()
                resourceRoute[resource]?.let { page ->
                    val id = str(r?.get("id")) ?: str(r?.get("record").field("id"))
                    // The new id may sit at the top level or under `record`, and it must be a UUID
                    // before it enters a route.
                    id?.takeIf { isUUID(it) }?.let { AgentNavigation("/$page/$id") }
                }
            } else null
            else -> null
        }
    }
}
