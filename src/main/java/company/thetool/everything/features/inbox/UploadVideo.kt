package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fire-and-forget request for the preview GIF; failures are ignored.
internal fun CoroutineScope.uploadVideo(id: String) {
    launch {
        // runCatching keeps a failed request from crashing or cancelling the enclosing scope.
        runCatching { Api.postJson("/api/videos/$id/preview-gif") }
    }
}
