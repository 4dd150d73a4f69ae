/*
 * Shows a settings menu of business types and stores the choice in the shared fields map under the
 * businessType key.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class A2PBusinessTypeMenu(
    private val businessTypes: List<Pair<String, String>>,
    private val fields: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke() = SettingsMenu(
        options = businessTypes,
        value = fields["businessType"].orEmpty(),
        onValueChange = { fields["businessType"] = it }
    )
}
