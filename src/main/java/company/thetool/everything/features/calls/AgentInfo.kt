/*
 * Turns a stored agent preference string into a fixed id, wordmark and icon, and inside a
 * composable reads that preference from the session profile.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Icon

/** The user's preferred agent — display name + icon. */
data class AgentInfo(val id: String, val wordmark: String, val icon: Icon) {
    companion object {
        /**
         * Both "openai" and "codex" map to the openai entry; null or any unrecognized string falls
         * back to the anthropic entry.
         */
        fun of(agent: String?): AgentInfo =
            when (agent) {
                "openai", "codex" -> AgentInfo("openai", "Codex", Icon.agentOpenai)
                "cursor" -> AgentInfo("cursor", "Cursor", Icon.agentCursor)
                else -> AgentInfo("anthropic", "agent", Icon.agentClaude)
            }

        @Composable
        fun current(): AgentInfo {
            // collectAsState makes the caller recompose when the profile changes, and a null
            // profile yields the fallback agent.
            val profile = AppSession.profile.collectAsState().value
            return of(profile?.preferredAgent)
        }
    }
}
