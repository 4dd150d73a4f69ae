/*
 * Draws a padded Unfollow row with a trash icon inside a column; the row's action closes the menu
 * and launches the model's unfollow for this entry in the supplied scope.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PanelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class SocialRedditUnfollowRow(
    private val menu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val model: SocialRedditModel,
    private val sub: JsonObject,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(vertical = 8.dp)) {
            PanelRow("Unfollow", Icon.trash, true) {
                // The menu flag is cleared before the launch, so it changes immediately rather
                // than waiting on the suspending unfollow.
                menu.value = false
                // A missing id falls back to an empty string, so unfollow is still called instead
                // of being skipped.
                scope.launch { model.unfollow(sub.str("id") ?: "") }
            }
        }
    }
}
