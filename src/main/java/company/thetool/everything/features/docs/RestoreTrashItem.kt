/*
 * Restores one item through DocsService, then plays a success haptic and toast; if any of these
 * throws, it shows an error toast and calls docTrashSheetLoad.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

internal suspend fun restoreTrashItem(
    item: DocTrashItem,
    items: MutableState<List<DocTrashItem>?>,
    failure: MutableState<String?>,
) {
    try {
        DocsService.restore(item.id)
        Haptic.success()
        Toasts.show("Restored")
    } catch (e: Exception) {
        Toasts.error("Could not restore")
        docTrashSheetLoad(items, failure)
    }
}
