/*
 * Shows a read-only view of a contract being signed. It has a caption with the document title, a
 * rounded panel that renders the PDF pages with signature overlays, and a status line. All state
 * comes in through the constructor as Compose state holders. Reading their values inside invoke
 * makes the view recompose when the title, fields, signatures, hash or completion flag change.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

class SigningScreenAnimatedContent(
    private val title: androidx.compose.runtime.MutableState<String>,
    private val document: CPdfDocument?,
    private val fields: androidx.compose.runtime.MutableState<List<SignField>>,
    private val signatures: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Pair<String, String>>,
    private val signatureHash: androidx.compose.runtime.MutableState<String>,
    private val documentCompleted: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Viewing “${title.value}”", style = Type.secondary)
            // The panel keeps a fixed 520 dp height whatever the page count. The clip comes before
            // the background so the tint follows the rounded corners.
            androidx.compose.foundation.layout.Box(
                Modifier
                    .fillMaxWidth()
                    .height(520.dp)
                    .clip(ContinuousShape(14.dp))
                    .background(Palette.oat.copy(alpha = .4f)),
            ) {
                // With no document the panel still shows, as an empty tinted area.
                if (document != null) {
                    // CPdfPages calls this lambda once per page with its index and render scale,
                    // and signedOverlay gets these plus the shared field, signature and hash
                    // state.
                    CPdfPages(document) { page, scale ->
                        signedOverlay(
                            fields = fields,
                            signatures = signatures,
                            signatureHash = signatureHash,
                            page = page,
                            pageScale = scale,
                        )
                    }
                }
            }
            // The caption depends only on the completion flag.
            Text(
                if (documentCompleted.value) {
                    "A copy of the signed document has been sent to your email."
                } else {
                    "Download will be available once all recipients have signed."
                },
                style = Type.caption,
            )
        }
    }
}
