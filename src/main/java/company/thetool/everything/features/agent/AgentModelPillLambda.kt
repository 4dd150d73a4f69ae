/*
 * Renders AgentModelPill for the held AgentChatStore as row content. The call is skipped when
 * Compose reports no change and allows skipping.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class AgentModelPillLambda(
    private val store: AgentChatStore,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$Composer`: RowScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // When the change flags show no change and the composer is skipping, the whole group is
        // skipped and the pill drawn earlier is kept.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }

        // Tracing wraps the pill call only while a trace is active.
        if (isTraceInProgress()) {
            traceEventStart(
                -32789915,
                `$changed`,
                -1,
                "company.thetool.everything.features.agent.AgentChatView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AgentChatScreen.kt:304)"
            )
        }

        AgentModelPill(store = this.store, `$composer` = `$composer`, `$changed` = 0)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
