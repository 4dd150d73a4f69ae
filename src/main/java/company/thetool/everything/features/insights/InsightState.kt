package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState

/*
 * Readers and writers of the sheets' state holders, as the widget builder and the goal sheets
 * call them.
 */

// ── Widget builder ──

internal fun builderConfig(state: MutableState<WidgetSpec.Config>): WidgetSpec.Config = state.value
internal fun setBuilderConfig(state: MutableState<WidgetSpec.Config>, value: WidgetSpec.Config) { state.value = value }
internal fun builderTitle(state: MutableState<String>): String = state.value
internal fun builderViz(state: MutableState<String>): String = state.value
internal fun MutableState<Boolean>.setSaving(value: Boolean) { this.value = value }

/** Clamps the config to what the chosen viz supports. */
internal fun normalizeBuilder(config: MutableState<WidgetSpec.Config>, viz: MutableState<String>) {
    config.value = WidgetSpec.normalize(config.value, viz.value)
}

internal fun reportWidgetConfig(state: MutableState<WidgetSpec.Config>): WidgetSpec.Config = state.value
internal fun setReportWidgetConfig(state: MutableState<WidgetSpec.Config>, value: WidgetSpec.Config) { state.value = value }
internal fun reportWidgetNormalize(config: MutableState<WidgetSpec.Config>, viz: MutableState<String>) = normalizeBuilder(config, viz)

/** The metric definition with [key], if listed. */
internal fun reportWidgetMetricDef(defs: List<J>, key: String): J? = defs.firstOrNull { it["key"].text == key }

// ── Goal bundle sheet ──

internal fun bundlePeriod(state: MutableState<String>): String = state.value
internal fun setBundlePeriod(state: MutableState<String>, value: String) { state.value = value }
internal fun bundleScope(state: MutableState<String>): String = state.value
internal fun setBundleScope(state: MutableState<String>, value: String) { state.value = value }
internal fun bundleScopeId(state: MutableState<String>): String = state.value
internal fun setBundleScopeId(state: MutableState<String>, value: String) { state.value = value }
internal fun bundleSource(state: MutableState<String>): String = state.value
internal fun setBundleSource(state: MutableState<String>, value: String) { state.value = value }
internal fun bundleSources(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

/** The line under the source menu: what the goals count. */
internal fun bundleSourceHint(locked: Boolean, sourceLabel: String, source: MutableState<String>, kind: String): String = when {
    locked -> "These goals count $kind from $sourceLabel."
    source.value.isEmpty() -> "Counts $kind from every source."
    else -> "Counts only $kind from $sourceLabel."
}

// ── Goal form ──

/**
 * Names a new goal after its metric and period, while the name is empty or still the previous
 * suggestion; an existing goal keeps its name.
 */
internal fun suggestName(
    goal: J?,
    model: GoalsModel,
    metricKey: MutableState<String>,
    period: MutableState<String>,
    name: MutableState<String>,
) {
    if (goal != null) return
    val label = model.metrics.firstOrNull { it["key"].text == metricKey.value }?.get("label")?.text ?: return
    val suggested = "$label (${GoalsModel.periodLabel(period.value)})"
    val previous = model.metrics.any { m ->
        GoalsModel.periods.any { p -> name.value == "${m["label"].str} (${GoalsModel.periodLabel(p)})" }
    }
    if (name.value.isBlank() || previous) name.value = suggested
}
