/*
 * Renders one screenshot as a ShotCard whose click stores that screenshot in the shared shot state
 * through writeShot.
 */
package company.thetool.everything.features.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

internal class ShotItem(
    private val shot: MutableState<JsonObject?>,
) : @Composable ((JsonObject) -> Unit) {
    @Composable
    override fun invoke(s: JsonObject) {
        // Keyed on s, so the click lambda is reused across recompositions until the item changes.
        val onClick =
            remember(s) {
                { writeShot(shot, s) }
            }
        ShotCard(s, onClick)
    }
}
