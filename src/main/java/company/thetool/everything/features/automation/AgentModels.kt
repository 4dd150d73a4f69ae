/*
 * Supplies the model choices for the session profile's preferred agent, as pairs of a model
 * identifier and a display label. The profile is read again on every call, so the list follows
 * profile changes without any caching here.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.AppSession
import kotlin.Pair

object AgentModels {
    fun models(): List<Pair<String, String>> {
        val agent = AppSession.profile.value?.preferredAgent
        // A null profile, a null preference or any unmatched agent name falls to the else list,
        // and "codex" and "openai" share one list.
        return when (agent) {
            "cursor" -> listOf(
                "auto" to "Auto",
                "composer-2.5" to "Composer 2.5",
                "claude-opus-5-thinking-high" to "Opus 5 1M Thinking",
                "gpt-5.6-sol-high" to "GPT-5.6 Sol 1M High",
                "gemini-3.7-flash-high" to "Gemini 3.7 Flash",
            )

            "codex", "openai" -> listOf(
                "gpt-5.6-terra" to "GPT-5.6-Terra",
                "gpt-5.6-luna" to "GPT-5.6-Luna",
                "gpt-5.5" to "GPT-5.5",
                "gpt-5.4-mini" to "GPT-5.4-Mini",
            )

            else -> listOf(
                "fable" to "Fable 5.1",
                "opus" to "Opus 5",
                "sonnet" to "Sonnet 5",
                "claude-haiku-4-5-20251001" to "Haiku 4.5",
            )
        }
    }
}
