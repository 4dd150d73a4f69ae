/*
 * Moves a doc to the user's home page from a search row's swipe action, and toasts the outcome.
 * DocSearchRowMoveHome launches the move in its scope, and DocSearchMoveHome maps the result to a
 * message.
 */
package company.thetool.everything.features.docs

import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DocSearchMoveHome(
    private val doc: DocListing,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching turns any thrown failure into null, which selects the third message, while
        // true and false pick the first two.
        val moved = runCatching { DocsService.moveToHome(doc.id) }.getOrNull()
        Toasts.show(
            when (moved) {
                true -> "Moved to your home page"
                false -> "Already on your home page"
                null -> "Could not move to home page"
            },
        )
    }
}

/** The search row's swipe action: runs [DocSearchMoveHome] for [doc] in [scope]. */
internal class DocSearchRowMoveHome(
    private val scope: CoroutineScope,
    private val doc: DocListing,
) : () -> Unit {
    override fun invoke() {
        scope.launch { DocSearchMoveHome(doc)(scope) }
    }
}
