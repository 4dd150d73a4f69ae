/*
 * Shows the viz's chosen metrics as removable colored rows and, below them, a searchable picker of
 * the remaining metric definitions. Both removing and picking write the metric list through
 * setReportWidgetConfig and then call reportWidgetNormalize with the shared config and viz states.
 * Writes always reread the current config before copying, so other fields survive.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * chosen is the ordered list of selected metric keys; canAdd lets the picker appear beside
 * existing metrics, and the picker also appears whenever chosen is empty.
 */
internal class ReportWidgetMetricList(
    private val chosen: List<String>,
    private val canAdd: Boolean,
    private val metricDefs: List<JsonNode>,
    private val def: WidgetSpec.Viz,
    private val configState: MutableState<WidgetSpec.Config>,
    private val vizState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Row order follows chosen, and the index picks the swatch, so the first metric uses
        // InsightPalette.color(0) and the second color(1).
        chosen.forEachIndexed { i, key ->
            val existingMetricDef = reportWidgetMetricDef(metricDefs, key)
            Row(
                Modifier.fillMaxWidth().height(40.dp)
                    .clip(ContinuousShape(12.dp)).background(Palette.card)
                    .padding(start = 12.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(8.dp).background(
                        InsightPalette.color(i),
                        CircleShape
                    ),
                )
                // With no matching definition or no label text, the raw key is shown instead.
                Text(
                    existingMetricDef?.get("label")?.text ?: key,
                    Modifier.weight(1f),
                    style = Type.sans(14.sp, color = Palette.ink),
                )
                Box(
                    Modifier.size(28.dp).tap {
                        // List minus drops only the first occurrence of key, so a duplicated key
                        // would leave one row behind.
                        setReportWidgetConfig(configState, reportWidgetConfig(configState).copy(metrics = reportWidgetConfig(configState).metrics - key))
                        // Normalization follows every metric write here and in the picker, keeping
                        // the viz state consistent with the new list.
                        reportWidgetNormalize(configState, vizState)
                    },
                    contentAlignment = Alignment.Center,
                ) { IconView(Icon.x, 11.dp, tint = Palette.secondary) }
            }
        }

        // Picker — single-pick replaces; multi-pick-ready vizzes append.
        if (chosen.isEmpty() || canAdd) {
            // Already-chosen keys are filtered out; definitions without key text get past the
            // filter as an empty string but are then dropped by mapNotNull.
            val options = metricDefs.filter { j -> (j["key"].text ?: "") !in chosen }.mapNotNull { j ->
                val key = j["key"].text ?: return@mapNotNull null
                PickerOption(
                    id = key,
                    label = j["label"].text ?: key,
                    hint = j["description"].text,
                )
            }
            // A multi-metric viz appends the pick to chosen, so [a, b] becomes [a, b, c]; any
            // other viz replaces the list, so [a] becomes [c].
            InsightPicker(
                options = options,
                placeholder = "",
                trigger = "metric",
                searchable = true,
                onSelect = { key ->
                    setReportWidgetConfig(
                        configState,
                        reportWidgetConfig(configState).copy(metrics = if (def.multiMetric) chosen + key else listOf(key)),
                    )
                    reportWidgetNormalize(configState, vizState)
                },
                content = addMetric(chosen),
            )
        }
    }
    }
}
