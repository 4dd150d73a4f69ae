/*
 * Holds a fixed catalog of three agent providers, each with its models, effort options, defaults
 * and tint. Lookups by agent value resolve through of, where null or any unknown value falls back
 * to the Anthropic entry and "codex" is accepted for OpenAI. Effort helpers share one ordered
 * scale: effortLabel turns a value into display text, and clamp maps an unsupported effort onto
 * one the agent offers. badge returns a colour per agent value and is independent of each entry's
 * tint.
 */
package company.thetool.everything.features.agent

// Static per-agent metadata: display strings, the model + effort options,
// and a tint colour.
data class AgentInfo(
    val id: String,
    val vendor: String,
    val cli: String,
    val wordmark: String,
    val statusColumn: String,
    val catalogColumn: String,
    val models: List<AgentModelOption>,
    val efforts: List<String>,
    val defaultModel: String,
    val defaultEffort: String, // "" = the agent has no effort control
    val tint: Long,
) {
    companion object {
        /**
         * Its tint is the same value badge returns for this agent, while the other two entries use
         * 0L.
         */
        val anthropic = AgentInfo(
            id = "anthropic", vendor = "Anthropic", cli = "Claude Code", wordmark = "Agent",
            statusColumn = "claude_cli_status", catalogColumn = "claude_catalog",
            models = listOf(
                AgentModelOption("fable", "Fable 5.1", "Most capable for your hardest and longest-running tasks"),
                AgentModelOption("opus", "Opus 5", "Best for everyday, complex tasks"),
                AgentModelOption("sonnet", "Sonnet 5", "Efficient for routine tasks"),
                AgentModelOption("claude-haiku-4-5-20251001", "Haiku 4.5", "Fastest for quick answers"),
            ),
            efforts = listOf("low", "medium", "high", "xhigh", "max"),
            defaultModel = "opus",
            defaultEffort = "high",
            tint = 0xD97757,
        )

        val openai = AgentInfo(
            id = "openai", vendor = "OpenAI", cli = "Codex", wordmark = "Codex",
            statusColumn = "codex_cli_status", catalogColumn = "codex_catalog",
            models = listOf(
                AgentModelOption("gpt-5.6-terra", "GPT-5.6-Terra", "Balanced agentic coding model for everyday work"),
                AgentModelOption("gpt-5.6-luna", "GPT-5.6-Luna", "Fast and affordable agentic coding model"),
                AgentModelOption("gpt-5.5", "GPT-5.5", "Proven previous-generation model for coding and general work"),
                AgentModelOption("gpt-5.4-mini", "GPT-5.4-Mini", "Small, fast model for lighter work"),
            ),
            efforts = listOf("low", "medium", "high", "xhigh"),
            defaultModel = "gpt-5.6-terra", defaultEffort = "high", tint = 0L,
        )

        val cursor = AgentInfo(
            id = "cursor", vendor = "Cursor", cli = "Cursor CLI", wordmark = "Cursor",
            statusColumn = "cursor_cli_status", catalogColumn = "cursor_catalog",
            models = listOf(
                AgentModelOption("auto", "Auto", "Cursor picks the model for each request"),
                AgentModelOption("composer-2.5", "Composer 2.5", "Cursor's own agentic coding model"),
                AgentModelOption("claude-opus-5-thinking-high", "Opus 5 1M Thinking", "Anthropic, through your Cursor plan"),
                AgentModelOption("gpt-5.6-sol-high", "GPT-5.6 Sol 1M High", "OpenAI, through your Cursor plan"),
                AgentModelOption("gemini-3.7-flash-high", "Gemini 3.7 Flash", "Google, through your Cursor plan"),
            ),
            efforts = emptyList(),
            defaultModel = "auto", defaultEffort = "", tint = 0L,
        )

        /** Every concrete provider. */
        val providers = listOf("anthropic", "openai", "cursor")

        /**
         * Order defines rank, from lowest to highest effort. clamp compares efforts by their index
         * here.
         */
        val effortScale = listOf("minimal", "low", "medium", "high", "xhigh", "max", "ultra")

        /**
         * null, "anthropic" and any unrecognised string all resolve to the Anthropic entry.
         */
        fun of(agent: String?): AgentInfo = when (agent) {
            "openai", "codex" -> openai
            "cursor" -> cursor
            else -> anthropic
        }

        /** An agent value normalised to a provider id ("codex" is an alias). */
        fun normalize(agent: String?): String = of(agent).id

        /**
         * "xhigh" is shown as "Extra". An unknown value only gets its first character uppercased,
         * e.g. "turbo" becomes "Turbo".
         */
        fun effortLabel(effort: String): String = when (effort) {
            "none" -> "None"
            "minimal" -> "Minimal"
            "default" -> "Default"
            "low" -> "Low"
            "medium" -> "Medium"
            "high" -> "High"
            "xhigh" -> "Extra"
            "max" -> "Max"
            "ultra" -> "Ultra"
            else -> effort.replaceFirstChar { it.uppercase() }
        }

        // An unsupported effort drops to the highest supported one not above it on the scale, else the first.
        fun clamp(effort: String, efforts: List<String>): String {
            // An empty list means the agent has no effort control, as with cursor, so the effort
            // passes through unchanged.
            if (efforts.isEmpty() || effort in efforts) return effort
            val target = rank(effort)
            // For OpenAI's list, "max" (rank 5) becomes "xhigh" (rank 4). "minimal" (rank 0) has
            // nothing at or below it, so it falls back to "low". An effort that is not on the
            // scale ranks -1 and also falls back to efforts[0], unless the list itself contains an
            // entry that is not on the scale.
            return efforts.filter { rank(it) <= target }.maxByOrNull { rank(it) } ?: efforts[0]
        }
        /**
         * indexOf gives -1 for a value that is not on the scale.
         */
        private fun rank(s: String) = effortScale.indexOf(s)

        /**
         * Only the exact ids "openai" and "cursor" are matched. Anything else, including null and
         * "codex", gets the last value.
         */
        fun badge(agent: String?): Long = when (agent) {
            "openai" -> 0x0D0D0DL
            "cursor" -> 0x26251EL
            else -> 0xD97757L
        }
    }
}
