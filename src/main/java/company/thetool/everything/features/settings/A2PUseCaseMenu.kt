/*
 * Shows a use-case settings menu bound to the useCase entry of the shared fields map, with no
 * placeholder passed.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class A2PUseCaseMenu(
    private val useCases: List<Pair<String, String>>,
    private val fields: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke() = SettingsMenu(
        options = useCases,
        value = fields["useCase"].orEmpty(),
        onValueChange = { fields["useCase"] = it }
    )
}
