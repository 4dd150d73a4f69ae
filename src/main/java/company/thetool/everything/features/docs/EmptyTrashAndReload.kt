/*
 * Empties the whole trash through DocsService; only on failure does it show an error toast and
 * call docTrashSheetLoad, so success leaves both states untouched.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts

internal suspend fun emptyTrashAndReload(
    items: MutableState<List<DocTrashItem>?>,
    failure: MutableState<String?>,
) {
    try {
        DocsService.emptyTrash()
    } catch (e: Exception) {
        Toasts.error("Could not empty trash")
        docTrashSheetLoad(items, failure)
    }
}
