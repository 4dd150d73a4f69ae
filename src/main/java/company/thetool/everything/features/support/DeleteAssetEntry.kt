/*
 * Deletes an asset by its id and reports failure with a toast.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal suspend fun deleteAssetEntry(asset: SJ, entity: String, entityId: String, assets: MutableState<List<SJ>>) {
    try {
        SupportService.deleteAsset(asset["id"].str)
    } catch (_: Exception) {
        SupportToasts.show("Failed to delete")
        // Reloads only on failure, so the list state is refreshed from the server.
        loadAssets(entity, entityId, assets)
    }
}
