/*
 * Shows one recording from a list as a gallery card in a lazy list, with share, open, delete and
 * update actions tied to the given navigation, scope and shared state. The class is built once
 * with the list and the state holders, then invoked for each index.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

internal class MeetingsRecordingItem(
    private val items: List<MtgRecording>,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val shareOrigin: MutableState<String?>,
    private val recordings: MutableState<List<MtgRecording>>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must fall inside items, since the list is read without a bounds check.
        val it = items[index]
        Box(Modifier.padding(bottom = 16.dp), contentAlignment = Alignment.TopStart) {
            // onUpdate swaps in the recording with the same id and keeps list order, so an edited
            // card stays in place; if no id matches, the list keeps the same contents.
            RecordingGalleryCard(
                recording = it,
                // Sharing is only offered for recordings that already have a share token.
                onShare = it.shareToken?.let { token -> ShareRecordingAction(token, shareOrigin) },
                onOpen = OpenRecordingAction(it, nav),
                onDelete = DeleteRecordingAction(it, scope, recordings),
                onUpdate = { next -> recordings.value = recordings.value.map { r -> if (r.id == next.id) next else r } },
            )
        }
    }
}
