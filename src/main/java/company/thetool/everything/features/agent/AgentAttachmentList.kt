/*
 * Renders one capsule pill per staged attachment inside a flow row, reading the shared attachments
 * state so any change to that list recomposes the pills. Each pill shows a file icon and the
 * filename, and flags entries that have neither a storage path nor inline base64 data. A remove
 * button appears only while the shared draft state is Idle. Removing writes a new filtered list
 * back to the state instead of changing the old one. Content is a FlowRowScope extension, so it
 * must be called from inside a FlowRow's content.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/** The staged attachment pills with warnings + remove. */
internal class AgentAttachmentList(
    private val attachments: MutableState<List<DraftAttachment>>,
    private val state: MutableState<DraftState>,
    private val muted: Color,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Loops over attachments.value during composition, so the write made by the remove tap
        // below re-runs this loop with the shorter list.
        for (attachment in attachments.value) {
            // The same capsule shape is used for clip and border, so the background fill and the
            // outline follow the same rounded edge.
            Row(
                modifier = Modifier
                    .height(26.dp)
                    .clip(capsule)
                    .background(Palette.ink.copy(alpha = 0.05f))
                    .border(1.dp, Adaptive.current(recordBorder), capsule)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                IconView(Icon.file, size = 12.dp, modifier = Modifier.alpha(0.7f))
                // maxLines = 1 keeps a long filename on one line so it stays within the fixed 26dp
                // pill height.
                Text(attachment.filename, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                // Neither a stored file nor inline data: nothing to send yet.
                if (attachment.storagePath == null && attachment.base64 == null) {
                    Text("needs file", style = Type.sans(12.sp, color = Palette.amber))
                }
                // In any state other than Idle the remove control is not composed, so the
                // attachments can no longer be removed from this list.
                if (state.value == DraftState.Idle) {
                    Box(
                        modifier = Modifier.size(16.dp).tap {
                            // Keeps every attachment whose id differs; with [a(id 1), b(id 2)],
                            // tapping a leaves [b], and any entries that share id 1 are dropped
                            // together.
                            attachments.value = attachments.value.filter { it.id != attachment.id }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        IconView(Icon.x, size = 10.dp, tint = muted)
                    }
                }
            }
        }
    }
}
