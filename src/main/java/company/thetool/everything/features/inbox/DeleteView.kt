package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject

// Views are reloaded whether or not the delete succeeded.
internal suspend fun deleteView(id: String, views: MutableState<List<JsonObject>>) {
    // Encoding keeps characters like & or = inside the id query value.
    runCatching { Api.deleteJson("/api/gmail/views?id=" + URLEncoder.encode(id, "UTF-8")) }
    loadViews(views)
}
