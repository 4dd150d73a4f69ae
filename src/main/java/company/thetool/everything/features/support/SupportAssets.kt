package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

/** Reloads the files and links attached to an entity into [assets]. */
internal suspend fun loadAssets(entity: String, entityId: String, assets: MutableState<List<SJ>>) {
    assets.value = SupportService.assets(entity, entityId)
}
