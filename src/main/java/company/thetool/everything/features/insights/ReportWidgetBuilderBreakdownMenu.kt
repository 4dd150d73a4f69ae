/*
 * Builds the breakdown picker as a composable object. It keeps only the breakdowns that the viz
 * definition lists, and it labels any whose requirement the primary metric lacks. On selection it
 * stores the breakdown in the config state and then normalizes config and viz.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Breakdown picker — options gated by the primary metric's support
 *  flags; unsupported ones read "(not available for this metric)". */
internal class ReportWidgetBuilderBreakdownMenu(
    private val def: WidgetSpec.Viz,
    private val primary: JsonNode?,
    private val configState: MutableState<WidgetSpec.Config>,
    private val vizState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

    BuilderMenu(
        items = WidgetSpec.breakdowns.filter { it.key in def.breakdowns }.map { b ->
            val unsupported = when (b.requires) {
                "source" -> primary?.get("supports_source")?.text == null
                "filters" -> primary?.get("supports_filters")?.bool != true
                else -> false
            }
            // A breakdown requiring "source" is unsupported when primary has no supports_source
            // text, and one requiring "filters" is unsupported unless supports_filters is true, so
            // a null primary fails both; the third element is true only for supported options.
            Triple(b.key, if (unsupported) "${b.label} (not available for this metric)" else b.label, !unsupported)
        },
        selected = reportWidgetConfig(configState).breakdown,
        onSelect = { setReportWidgetConfig(configState, reportWidgetConfig(configState).copy(breakdown = it)); reportWidgetNormalize(configState, vizState) },
    )
    }
}
