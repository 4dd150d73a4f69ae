/*
 * Renders two segmented toggles and a channel picker into a flow row, each writing its choice
 * straight back into the caller's MutableState so the caller recomposes with the new selection.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun FlowRowScope.ReportTimingChannelsRow(
    nounTitle: String,
    channels: List<Triple<String, String, Icon>>,
    metric: MutableState<String>,
    basis: MutableState<String>,
    channel: MutableState<String>,
) {
    InsightSegmented(
        listOf("rate" to "$nounTitle rate", "volume" to "Volume"),
        metric.value,
    ) { metric.value = it }
    InsightSegmented(
        listOf("recipient" to "Their time", "viewer" to "My time"),
        basis.value,
    ) { basis.value = it }
    // Each channel triple is destructured as key, label, icon, in that order, into a picker
    // option.
    val options = channels.map { (key, label, icon) ->
        PickerOption(key, label, icon = icon)
    }
    InsightPickerLabel(options, channel.value, label = "channel") { channel.value = it }
}
