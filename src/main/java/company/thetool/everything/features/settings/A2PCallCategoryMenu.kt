/*
 * Shows a call-category settings menu with a prompt placeholder, reading and writing the
 * callCategory entry of the shared fields map.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class A2PCallCategoryMenu(
    private val callCategories: List<Pair<String, String>>,
    private val fields: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke() = SettingsMenu(
        options = callCategories,
        value = fields["callCategory"].orEmpty(),
        placeholder = "Select category",
        onValueChange = { fields["callCategory"] = it }
    )
}
