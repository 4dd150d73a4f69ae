/*
 * Creates a custom recording type with the given name on the server, then hands its id to
 * recordingCellsSend for the recording's video, with a copy function that puts the new type on the
 * recording. A failed request or a reply without an id shows an error toast instead.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.api.Api
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope

internal suspend fun createRecordingType(
    rec: MtgRecording,
    name: String,
    update: RecVideoUpdate,
    scope: CoroutineScope,
) {
    // Any exception from the request becomes null here, so network failures and a missing "type"
    // object both reach the error toast.
    val created = runCatching {
        Api.postJson("/api/recording-types", mapOf("name" to name))
    }.getOrNull()
        ?.let { obj(it, "type") }
    val id = str(created, "id")
    if (id != null) {
        val type = MtgRecordingType(
            kind = "custom",
            id = id,
            name = str(created, "name"),
            color = str(created, "color"),
        )
        recordingCellsSend(
            update, rec, scope,
            "/api/videos/${rec.id}",
            mapOf("recording_type" to "custom", "recording_type_id" to id),
            "Failed to set type",
        ) { it.copy(recordingType = type) }
    } else {
        MtgToast.error("Failed to create label")
    }
}
