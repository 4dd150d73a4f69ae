/*
 * Renders one video as a VideoCard, building its copy-link, open and delete callbacks from the
 * video's JSON fields and the shared screen state. Delete removes nothing itself: it selects the
 * video's id and raises the confirmation flag.
 */
package company.thetool.everything.features.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.data.str
import company.thetool.everything.features.meetings.copyText
import company.thetool.everything.nav.AppNav
import kotlinx.serialization.json.JsonObject

internal class VideoItem(
    private val lib: JsonObject?,
    private val nav: AppNav,
    private val shareOrigin: MutableState<String?>,
    private val selected: MutableState<Set<String>?>,
    private val confirmDelete: MutableState<Boolean?>,
) : @Composable ((JsonObject) -> Unit) {
    @Composable
    override fun invoke(v: JsonObject) {
        val token = str(v, "share_token")
        // A video without share_token gets a null onCopy.
        val onCopy: (() -> Unit)? =
            if (token == null) {
                null
            } else {
                // The origin is read inside the lambda at click time, so keying on the token alone
                // suffices; token "abc" copies the origin followed by "/watch/abc".
                remember(token) {
                    {
                        copyText(
                            "${readShareOrigin(shareOrigin)}/watch/$token",
                            "Link copied",
                        )
                    }
                }
            }
        val onOpen =
            remember(nav, v) {
                { openVideo(nav, str(v, "id") ?: "") }
            }
        val onDelete =
            remember(v) {
                {
                    // Replaces any earlier selection with a one-element set holding this video's
                    // id before the confirmation flag is set.
                    writeSelected(selected, setOf(str(v, "id") ?: ""))
                    writeConfirmDelete(confirmDelete, true)
                }
            }
        VideoCard(v, lib, onCopy, onOpen, onDelete)
    }
}
