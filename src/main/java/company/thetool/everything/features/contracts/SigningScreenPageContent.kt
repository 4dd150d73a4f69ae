/*
 * Draws the tappable signature fields over one rendered PDF page and copies that page's render
 * scale into shared state. Only fields on this page are drawn, and tapping one that is not an auto
 * date makes it the active field.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import company.thetool.everything.ui.kit.Haptic

class SigningScreenPageContent(
    private val pageScale: androidx.compose.runtime.MutableState<Float>,
    private val fields: androidx.compose.runtime.MutableState<List<SignField>>,
    private val signatures: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Pair<String, String>>,
    private val inked: androidx.compose.runtime.MutableState<String?>,
    private val signatureHash: androidx.compose.runtime.MutableState<String>,
    private val active: androidx.compose.runtime.MutableState<SignField?>,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        page: Int,
        scale: Float,
    ) {
        // Keep the shared page scale in sync with the scale the page is rendered at.
        if (scale != pageScale.value) {
            // The effect runs after composition, and only when the scales differ. For example, a
            // page rendered at 1.5 while the shared value is 1.0 sets it to 1.5, and the next pass
            // skips this branch.
            LaunchedEffect(scale) {
                pageScale.value = scale
            }
        }

        // The value is null for fields with no entry in signatures.
        fields.value.filter { it.page == page }.forEach {
            SignFieldBox(
                field = it,
                value = signatures[it.id],
                scale = scale,
                inked = inked.value == it.id,
                signatureHash = signatureHash.value,
                onClick = {
                    if (!it.isAutoDate) {
                        // Auto-date fields ignore taps.
                        Haptic.light()
                        active.value = it
                    }
                },
            )
        }
    }
}
