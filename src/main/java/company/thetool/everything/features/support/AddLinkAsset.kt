/*
 * Adds a link asset for the entity through SupportService and reloads its asset list into the
 * shared state, showing a toast if anything throws.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal suspend fun addLinkAsset(entity: String, entityId: String, url: String, assets: MutableState<List<SJ>>) {
    try {
        SupportService.addAsset(mapOf("entity_type" to entity, "entity_id" to entityId, "url" to url, "title" to null))
        loadAssets(entity, entityId, assets)
    } catch (_: Exception) {
        SupportToasts.show("Failed to add link")
    }
}
