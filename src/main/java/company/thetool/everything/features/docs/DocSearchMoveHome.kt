package company.thetool.everything.features.docs

import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope

private class DocSearchMoveHome(
    private val doc: DocListing,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any thrown error becomes null; true means moved, false means it was already home.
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
