package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The pages tree's row actions and the comments loader, as the tree's pieces call them.

/** Trashes a page at once; the toast's Undo restores it. */
internal fun delete(scope: CoroutineScope, docs: MutableState<List<DocListing>>, listing: DocListing) {
    val before = docs.value
    docs.value = before.filterNot { it.id == listing.id }
    Haptic.warning()
    scope.launch {
        runCatching { DocsService.delete(listing.id) }.onFailure { docs.value = before; Toasts.error("Could not delete") }
    }
}

/** Links a workspace page into the user's home page, then reloads the tree. */
internal fun moveHome(
    scope: CoroutineScope,
    homeId: MutableState<String>,
    docs: MutableState<List<DocListing>>,
    failure: MutableState<String?>,
    listing: DocListing,
) {
    scope.launch {
        try {
            val moved = DocsService.moveToHome(listing.id)
            Toasts.show(if (moved) "Moved to your home page" else "Already on your home page")
            homeId.value = DocsService.homeId().orEmpty()
            docs.value = DocsService.index()
        } catch (e: Exception) {
            failure.value = e.message
            Toasts.error("Could not move to home page")
        }
    }
}

/** The server delete of one page, as a coroutine body. */
internal fun DeleteDocBlock(doc: DocListing): suspend CoroutineScope.() -> Unit = {
    runCatching { DocsService.delete(doc.id) }.onFailure { Toasts.error("Could not delete") }
}

/** Loads a doc's comments into [payload]. */
internal suspend fun loadComments(docId: String, payload: MutableState<DocCommentsPayload?>, failure: MutableState<String?>) {
    try { payload.value = DocsService.comments(docId); failure.value = null }
    catch (e: Exception) { failure.value = e.message ?: "Couldn't load comments" }
}
