/*
 * Draws the calls card body: a header row with a conversion-rate switch, then charts when daily
 * has entries, then a horizontally scrolling row of stat pills. The class is itself a composable
 * function taking ColumnScope, so an instance can be passed wherever column content is expected.
 * Three MutableState holders carry state shared with the caller. The switch writes showConvRate,
 * which shows or hides the rate chart. Tapping a pill writes chartMode, which picks the main chart
 * colour and the highlighted pill. viewMode only chooses the main chart's series name.
 */
package company.thetool.everything.features.insights

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// Card content of ReportCallsTab: conversion-rate toggle, call charts and stat pills
internal class ReportCallsTabCardContent(private val daily: List<CallStats>, private val points: List<InsightPoint>, private val colors: Map<String, Color>, private val convLabel: String, private val showConvRate: MutableState<Boolean>, private val chartMode: MutableState<String>, private val viewMode: MutableState<String>, private val ratePoints: List<InsightPoint>, private val labels: Map<String, String>, private val view: CallStats, private val prev: CallStats) :
    @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted spacer takes all free width, so the label and switch sit at the row's
            // end.
            Spacer(Modifier.weight(1f))
            Text(
                text = convLabel,
                style = Type.sans(
                    11.sp,
                    color = Palette.secondary
                )
            )
            // Toggling writes the shared state directly; the AnimatedVisibility below reads the
            // same value, so the rate chart follows the switch.
            Switch(
                checked = showConvRate.value,
                onCheckedChange = { showConvRate.value = it },
                modifier = Modifier.padding(start = 6.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = InsightPalette.accent
                )
            )
        }
        if (daily.isNotEmpty()) {
            // Falls back to the baseline colour when chartMode has no entry in colors.
            val lineColor = colors[chartMode.value] ?: InsightPalette.baseline
            val viewModeValue = viewMode.value
            // Only "companies" and "people" pass through; any other value, such as "calls", labels
            // the series "dials".
            val unitLabel = when (viewModeValue) {
                "companies" -> "companies"
                "people" -> "people"
                else -> "dials"
            }
            InsightAreaChart(
                points = points,
                color = lineColor,
                height = 190.dp,
                seriesName = unitLabel
            )
            // Called on the ColumnScope receiver so the column overload is used, whose default
            // animation expands and fades vertically.
            columnScope.AnimatedVisibility(visible = showConvRate.value) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = convLabel,
                        style = Type.sans(11.sp, color = InsightPalette.accent)
                    )
                    // Rates are rounded to whole percents, e.g. 42.5 becomes "43%" and 42.4
                    // becomes "42%".
                    InsightAreaChart(
                        points = ratePoints,
                        color = InsightPalette.accent,
                        height = 90.dp,
                        valueFormat = { v: kotlin.Double -> "${Math.round(v)}%" },
                        seriesName = "Conv Rate",
                    )
                }
            }
        }
        // Scrolls sideways because five pills may not fit the card width; rememberScrollState
        // keeps the offset across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The pills appear in this fixed order, and a key with no entry in labels shows the
            // raw key, e.g. "no_answer".
            listOf("total", "connected", "meetings", "voicemail", "no_answer").forEach { key ->
                val selected = chartMode.value == key
                // Total gets no share because it is the denominator of the others; delta compares
                // this period's count with prev for the same key.
                InsightStatPill(
                    color = colors[key] ?: InsightPalette.baseline,
                    label = labels[key] ?: key,
                    value = InsightFormat.count(view[key].num),
                    pct = if (key == "total") null else InsightFormat.rate(
                        view[key].num,
                        view["total"].num
                    ),
                    delta = InsightFormat.percentChange(view[key].num, prev[key].num),
                    selected = selected,
                    onClick = { chartMode.value = key }
                )
            }
        }
    }
}
