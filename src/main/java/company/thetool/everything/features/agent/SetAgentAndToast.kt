package company.thetool.everything.features.agent

import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

/** Switches the agent and reports the result in a toast. */
internal suspend fun setAgentAndToast(s: AgentChatStore, engine: String) {
    // A false result shows an error toast instead of naming the new agent's CLI.
    val ok = s.setAgent(engine)
    Toasts.show(
        Toast(
            message = if (ok) "The agent now runs on ${AgentInfo.of(engine).cli}" else "Could not save that",
            isError = !ok,
        ),
    )
}
