/*
 * Sends the composer's event to the service, then reports the outcome. On success it plays haptic
 * feedback, shows one toast, tells the store about the write and closes. On failure it shows an
 * error toast and leaves the composer open.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import kotlinx.serialization.json.JsonNull

/** Saves the event, reports invitees a new meeting did not reach, and always
  * clears the submitting flag afterwards. */
internal suspend fun saveMeeting(
    ev: MtgEvent?,
    body: Map<String, Any?>,
    store: MeetingsStore,
    onClose: () -> Unit,
    full: MutableState<Boolean?>,
    submitting: MutableState<Boolean?>,
) {
    try {
        val res = MeetingsService.saveEvent(ev?.id, body)
        // Invitees whose id is missing or JSON null count as unreached; for example, id null with
        // email a@x yields a@x, and entries without an email are dropped.
        val failed = res.arr("created_on").objects()
            .filter { it["id"] == null || it["id"] is JsonNull }
            .mapNotNull { it.str("email") }
        Haptic.success()
        when {
            // Unreached invitees are only reported for a new meeting.
            ev == null && failed.isNotEmpty() ->
                MtgToast.show("Meeting created, but it did not reach ${failed.joinToString(", ")}")
            ev != null -> MtgToast.show("Meeting updated")
            full.mtgComposerFull -> MtgToast.show("Meeting created and invites sent")
            else -> MtgToast.show("Meeting created")
        }
        store.didWrite()
        onClose()
    } catch (e: Api.Failure) {
        // The server's message wins; the fallback text depends on whether ev was given.
        MtgToast.error(e.message ?: if (ev != null) "Failed to update event" else "Failed to create meeting")
    } catch (_: Exception) {
        MtgToast.error(if (ev != null) "Failed to update event" else "Failed to create meeting")
    }
    // Also runs after either catch, so the composer can submit again after an error.
    submitting.setMtgComposerSubmitting(false)
}
