/*
 * Adds a URL attachment to a meeting event through MeetingsService, then reloads the list and
 * clears the form; failures show an error toast.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Haptic

private suspend fun addLinkAttachment(
    icalUid: String,
    event: MtgEvent,
    url: String,
    items: MutableState<List<MtgAttachment>>,
    adding: MutableState<Boolean>,
    link: MutableState<String>,
    busy: MutableState<Boolean>,
    load: suspend (String, MutableState<List<MtgAttachment>>) -> Unit,
) {
    try {
        MeetingsService.addLinkAttachment(icalUid, event.id, event.sourceAccountId, url)
        Haptic.success()
        load(icalUid, items)
        adding.value = false
        link.value = ""
    } catch (e: Api.Failure) { MtgToast.error(e.message ?: "Could not add that")
    } catch (_: Exception) { MtgToast.error("Could not add that") }
    // Reached after success or any caught exception, so busy is reset in both cases.
    busy.value = false
}
