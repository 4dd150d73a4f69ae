package company.thetool.everything.features.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Turns run events into a chronological list of pieces — thinking, tool
 * calls and answer text, in the order they happened. Consecutive tool calls
 * are grouped into one piece.
 */
object AgentTranscript {
    /**
     * Tool calls arrive in "assistant" blocks; their results come back as
     * "user" events carrying "tool_result" blocks. While the run is live, the
     * open tool call is marked as running.
     */
    fun pieces(events: List<AgentRunEvent>, live: Boolean): List<AgentPiece> {
        val ordered = events.sortedBy { it.seq }
        // Collect finished and failed tool ids first, because a result arrives in a later "user"
        // event than its call and each call needs its error flag when it is built.
        val errorIds = HashSet<String>()
        val finishedIds = HashSet<String>()
        ordered.forEach { event ->
            if (event.type != "user") return@forEach
            event.blocks.forEach { block ->
                if (block.field("type").string != "tool_result") return@forEach
                val id = block.field("tool_use_id").string ?: return@forEach
                finishedIds.add(id)
                if (block.field("is_error").boolValue == true) errorIds.add(id)
            }
        }

        val out = mutableListOf<AgentPiece>()
        val seen = HashSet<String>()
        fun thought(text: String, key: String) {
            // Thoughts are compared with whitespace collapsed, so the same reasoning arriving both
            // as an event and as a thinking block shows up once; whitespace-only text is dropped.
            val stamp = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            if (stamp.isEmpty() || !seen.add(stamp)) return
            out.add(AgentPiece.Thinking(text, key))
        }
        ordered.forEach { event ->
            // Reasoning arrives either as thinking_text/codex_notice events or as thinking blocks
            when (event.type) {
                "thinking_text", "codex_notice" -> event.text?.let { thought(it, "${event.seq}-t") }
                "assistant" -> event.blocks.forEachIndexed { index, raw ->
                    val block = raw as? JsonObject ?: return@forEachIndexed
                    val key = "${event.seq}-$index"
                    when (block["type"]?.string) {
                        "text" -> block["text"]?.string
                            ?.takeIf { it.isNotBlank() }
                            ?.let { out.add(AgentPiece.Text(it, key)) }
                        "thinking" -> block["thinking"]?.string?.let { thought(it, key) }
                        "tool_use" -> {
                            val raw = block["name"]?.string
                            val label = toolLabel(raw)
                            val id = block["id"]?.string
                            val call = AgentToolCall(
                                id = id,
                                label = label.label,
                                detail = toolDetail(raw, block["input"]),
                                workspace = label.workspace,
                                search = label.search,
                                failed = id != null && id in errorIds,
                            )
                            // Text or thinking between calls starts a new group; the group keeps
                            // the key of its first call.
                            val last = out.lastOrNull()
                            if (last is AgentPiece.Tools) {
                                out[out.lastIndex] = last.copy(calls = last.calls + call)
                            } else {
                                out.add(AgentPiece.Tools(listOf(call), key))
                            }
                        }
                    }
                }
            }
        }
        if (live) {
            // If no call carries an id, finished ids cannot be matched, so the last call overall
            // is treated as open.
            val trustResults = out.any { piece ->
                piece is AgentPiece.Tools && piece.calls.any { it.id != null }
            }
            // The open tool: last call without a finished id, else the last call
            var open: Pair<Int, Int>? = null
            out.forEachIndexed { pi, piece ->
                if (piece !is AgentPiece.Tools) return@forEachIndexed
                piece.calls.forEachIndexed { ci, call ->
                    if (!trustResults || (call.id != null && call.id !in finishedIds)) open = pi to ci
                }
            }
            open?.let { (pi, ci) ->
                val piece = out[pi] as AgentPiece.Tools
                val calls = piece.calls.mapIndexed { i, call ->
                    if (i == ci) call.copy(pending = true) else call
                }
                out[pi] = piece.copy(calls = calls)
            }
        }
        return out
    }

    /** Maps a raw tool name to a UI label. */
    fun toolLabel(raw: String?): Label {
        if (raw.isNullOrEmpty()) return Label("Tool", false, false)
        // ToolSearch is shown as a search
        if (raw == "ToolSearch") return Label("Found tools", false, true)

        // MCP tools arrive as mcp__<server>__<tool>
        val isWorkspace = Regex("^mcp__(claude_ai_)?everything__").containsMatchIn(raw)
        val name = if (raw.startsWith("mcp__")) {
            // Searching from index 5 skips the "mcp__" prefix and finds the separator after the
            // server name, e.g. "mcp__github__create_issue" gives "create_issue".
            val index = raw.indexOf("__", 5)
            if (index >= 0) raw.substring(index + 2) else raw
        } else raw
        // "create_issue" becomes "Create issue".
        val label = name.replace("_", " ").trim().replaceFirstChar { it.uppercase() }
        return Label(label, isWorkspace, false)
    }

    data class Label(val label: String, val workspace: Boolean, val search: Boolean)

    /** One-line detail pulled from a tool call's input — what was ls'd, read, edited... */
    fun toolDetail(raw: String?, input: JsonElement?): String? {
        val json = input as? JsonObject ?: return null
        when (raw) {
            "Bash", "BashOutput" -> {
                detailString(json, "command")?.let { return clamp(stripLeadingCd(it)) }
                // With neither a command nor a description, clamp of an empty string yields null.
                return clamp(detailString(json, "description") ?: "")
            }
            "Read", "Write", "Edit", "NotebookEdit" -> {
                (detailString(json, "file_path") ?: detailString(json, "notebook_path"))
                    ?.let { return shortPath(it) }
                return null
            }
            "Glob" -> return clamp(detailString(json, "pattern") ?: "")
            "Grep" -> {
                val pattern = detailString(json, "pattern") ?: return null
                val scope = detailString(json, "path") ?: detailString(json, "glob")
                return clamp(if (scope != null) "$pattern in ${shortPath(scope)}" else pattern)
            }
            "WebFetch" -> return clamp(
                (detailString(json, "url") ?: "").replace(Regex("^https?://"), "").substringBefore('?'),
            )
            "WebSearch", "ToolSearch" -> return clamp(detailString(json, "query") ?: "")
            "Task", "Agent" -> return clamp(
                detailString(json, "description") ?: detailString(json, "prompt") ?: "",
            )
            "TodoWrite" -> return null
            "Skill" -> return clamp(detailString(json, "skill") ?: "")
        }
        // Any other tool: the first known key, else the first key in sorted order
        for (key in detailKeys) {
            detailString(json, key)?.let {
                return clamp(if (key == "file_path" || key == "path") shortPath(it) else it)
            }
        }
        /**
         * Sorting the keys makes the fallback choice the same however the input object is ordered.
         */
        return json.keys.sorted()
            .firstNotNullOfOrNull { detailString(json, it) }
            ?.let { clamp(it) }
    }

    // Keys tried in order for tools without a dedicated rule
    private val detailKeys = listOf(
        "command", "query", "pattern", "file_path", "path", "url", "prompt",
        "description", "name", "title", "subject", "text", "message",
        "to", "email", "id", "record_id", "contact_id", "skill",
    )

    // Strings, or string arrays joined with commas; blank strings count as missing
    private fun detailString(json: JsonObject, key: String): String? {
        val element = json[key]
        // A blank string falls through to the array check, which yields null for a non-array.
        element?.string?.let { if (it.isNotBlank()) return it }
        val values = (element as? JsonArray)?.mapNotNull { it.string } ?: emptyList()
        // An empty array, or one holding no strings, counts as missing.
        return values.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /** Shortens an absolute path under the home directory for display. */
    fun shortPath(value: String): String {
        // /Users/<name>/..., /home/<name>/...
        val path = value.replace(Regex("^/(Users|home)/[^/]+/"), "~/")
        // Paths of 44 characters or fewer are shown whole after the home prefix becomes "~/".
        if (path.length <= 44) return path
        val parts = path.split('/').filter { it.isNotEmpty() }
        // Keep the longest tail of up to three segments that fits
        for (keep in 3 downTo 1) {
            val tail = "…/" + parts.takeLast(keep).joinToString("/")
            // With a single segment left, the tail is returned even if it is still longer than 44.
            if (tail.length <= 44 || keep == 1) return tail
        }
        return path
    }

    /** Drops a leading "cd <dir> &&" from a shell command. */
    fun stripLeadingCd(command: String): String {
        val stripped = command.replace(
            Regex("""^\s*cd\s+(?:"[^"]*"|'[^']*'|[^\s&|;]+)(?:\s+2>\s*/dev/null)?\s*&&\s*"""),
            "",
        )
        // A command that was only the cd prefix would strip to blank, so the original is kept.
        return stripped.ifBlank { command }
    }

    fun clamp(value: String): String? {
        val oneLine = value.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (oneLine.isEmpty()) return null
        // The cut text is trimmed before the ellipsis, so the result is at most 161 characters.
        return if (oneLine.length <= 160) oneLine else oneLine.take(160).trim() + "…"
    }

    /** "<prefix>-policy.pdf" → "policy.pdf" */
    fun attachmentName(path: String): String {
        val base = path.substringAfterLast('/')
        // Strip everything up to the first '-'
        val index = base.indexOf('-')
        // Only the first '-' counts: "x-policy-v2.pdf" becomes "policy-v2.pdf", and a name with no
        // '-' is kept whole.
        return if (index >= 0) base.substring(index + 1) else base
    }
}
