package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

/** Reloads the files and links attached to an entity into [assets]. */
internal suspend fun loadAssets(entity: String, entityId: String, assets: MutableState<List<SJ>>) {
    assets.value = SupportService.assets(entity, entityId)
}

/** The partners list into [data]; a failure keeps the old list and says why in [failure]. */
internal suspend fun load(data: androidx.compose.runtime.MutableState<PartnersData?>, failure: androidx.compose.runtime.MutableState<String?>) {
    try {
        data.value = SupportService.partners()
        failure.value = null
    } catch (e: Exception) {
        failure.value = e.message ?: "Something went wrong"
    }
}
