/*
 * Creates a meeting category with the given label, a fixed color and kind "meeting". It then
 * passes the returned value to recordingCellsSend as the recording's meeting type, sent to the
 * transcript endpoint.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope

internal suspend fun setRecordingCategory(
    rec: MtgRecording,
    name: String,
    update: RecVideoUpdate,
    scope: CoroutineScope,
) {
    // A thrown request or a reply with no string "value" reaches the elvis and shows the error
    // toast.
    runCatching {
        Api.postJson(
            "/api/meeting-categories",
            mapOf("label" to name, "color" to "#DCE8F0", "kind" to "meeting"),
        )
    }.getOrNull()?.let { str(it, "value") }
        ?.let { newVal ->
            recordingCellsSend(
                update, rec, scope,
                "/api/videos/${rec.id}/transcript",
                mapOf("meeting_type" to newVal),
                "Failed to set category",
            ) { it.copy(category = newVal) }
        }
        ?: MtgToast.error("Failed to create category")
}
