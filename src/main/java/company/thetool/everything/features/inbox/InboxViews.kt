package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import kotlinx.serialization.json.JsonObject

/** The saved mail views (named filter sets) into [views]; a failed load keeps what is shown. */
internal suspend fun loadViews(views: MutableState<List<JsonObject>>) {
    runCatching { Api.getJson("/api/gmail/views", true).arr("views").objects() }.onSuccess { views.value = it }
}
