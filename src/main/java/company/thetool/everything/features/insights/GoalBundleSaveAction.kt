/*
 * Forwards the sheet's values, callbacks and state holders to saveBundle unchanged and in the same
 * order.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState

/** Runs the bundle save with the sheet's current state. */
internal suspend fun goalBundleSaveAction(
    bundleMetrics: List<J>,
    sourceLabel: String,
    existing: MutableMap<String, J>,
    model: GoalsModel,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    locked: Boolean,
    spec: GoalBundle.Spec,
    scope: MutableState<String>,
    scopeId: MutableState<String>,
    targets: MutableState<Map<String, String>>,
    source: MutableState<String>,
    period: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // The MutableState holders are passed as objects rather than their values, so saveBundle can
    // read and write scope, targets, source, period and saving through them.
    saveBundle(bundleMetrics, sourceLabel, existing, model, onDismiss, onSaved, locked,
        spec, scope, scopeId, targets, source, period, saving)
}
