/*
 * Wraps the chat list content as a LazyListScope function value. Each call forwards the stored
 * chat store, density, index and offset states and pixel offset to AgentChatLazyContent.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density

private class AgentChatLazyListLambda(
    private val store: AgentChatStore,
    private val density: Density,
    private val offsetState: MutableIntState,
    private val indexState: MutableIntState,
    private val offsetPx: Float,
) : Function1<LazyListScope, Unit> {
    /**
     * The receiver scope is passed through unchanged as the LazyColumn scope.
     */
    override fun invoke(`$this$null`: LazyListScope) {
        AgentChatLazyContent(
            store = this.store,
            density = this.density,
            offsetState = this.offsetState,
            indexState = this.indexState,
            offsetPx = this.offsetPx,
            `$this$LazyColumn` = `$this$null`,
        )
    }
}
