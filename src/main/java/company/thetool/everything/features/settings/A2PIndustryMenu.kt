/*
 * Shows an industry settings menu with a prompt placeholder; the choice is kept in the shared
 * fields map under businessIndustry, not in this class.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class A2PIndustryMenu(
    private val industries: List<Pair<String, String>>,
    private val fields: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke() = SettingsMenu(
        options = industries,
        value = fields["businessIndustry"].orEmpty(),
        placeholder = "Select industry",
        onValueChange = { fields["businessIndustry"] = it }
    )
}
