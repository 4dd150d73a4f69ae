/*
 * Renders the location-kind menu row label: the name of the first kinds entry matching the
 * location's kind, else No location.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon

internal class LocationKindLabelContent(
    private val kinds: List<Triple<MtgLocation.Kind, String, Icon>>,
    private val location: MtgLocation,
) {
    @Composable
    operator fun invoke() {
        MtgMenuRowLabel(kinds.firstOrNull { it.first == location.kind }?.second ?: "No location")
    }
}
