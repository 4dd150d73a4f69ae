/*
 * Deletes one asset by its id; only when the delete fails does it show a toast and reload the
 * asset list for the entity into the given state.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

suspend fun deleteEntityAsset(
    asset: JsonObject,
    entity: String,
    entityId: String,
    assets: MutableState<List<JsonObject>>,
) {
    val result = runCatching {
        RecordsService.delete("/api/entity-assets/${asset.getId()}")
    }
    if (result.isFailure) {
        Toasts.error("Failed to delete")
        recordAssetsCardLoad(entity, entityId, assets)
    }
}
