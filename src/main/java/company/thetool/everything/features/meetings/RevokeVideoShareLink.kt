package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

/**
 * Revoke a video share link. If the request fails, shows an error and reloads the
 * share list from the server.
 */
internal suspend fun revokeVideoShareLink(videoId: String, id: String, shares: MutableState<List<JsonObject>>, loading: MutableState<Boolean>) {
  try {
    Api.deleteJson("/api/videos/$videoId/share?share_id=$id")
    // Shown only when the delete call did not throw.
    MtgToast.show("Link revoked")
  } catch (e: Exception) {
    Toasts.error("Could not revoke the link")
    // A failed delete leaves the server state uncertain, so the list is reloaded rather than
    // edited locally.
    VideoShareLinksSheetLoad(videoId, shares, loading)
  }
}
