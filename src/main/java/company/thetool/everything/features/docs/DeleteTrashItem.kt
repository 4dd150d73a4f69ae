/*
 * Deletes one trash item through DocsService; on any exception it shows an error toast and calls
 * docTrashSheetLoad with the same list and failure states.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts

internal suspend fun deleteTrashItem(
    item: DocTrashItem,
    items: MutableState<List<DocTrashItem>?>,
    failure: MutableState<String?>,
) {
    try {
        DocsService.delete(item.id, true)
    } catch (e: Exception) {
        Toasts.error("Could not delete")
        docTrashSheetLoad(items, failure)
    }
}
