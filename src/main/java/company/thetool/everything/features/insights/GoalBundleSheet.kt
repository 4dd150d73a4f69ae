package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * A goal bundle: one target for each of [request]'s metrics, for one person, team or the workspace, one source
 * and one period. A [GoalBundleRequest.locked] group edits that group's goals (its scope and source stay).
 */
@Composable
internal fun GoalBundleSheet(request: GoalBundleRequest, model: GoalsModel, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val spec = request.spec
    val group = request.locked
    val locked = group != null
    val kind = if (spec.key == "selling") "deals" else "people"
    val bundleMetrics = spec.metrics.mapNotNull { key -> model.metrics.firstOrNull { it["key"].text == key } }
    val existing = remember { group?.attainments.orEmpty().associateByTo(mutableMapOf()) { it["metric"]["key"].str } }
    val scope = rememberCoroutineScope()
    val bundleScope = remember { mutableStateOf(group?.scope ?: "user") }
    val scopeId = remember { mutableStateOf(group?.scopeId ?: model.userId.orEmpty()) }
    val sources = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val source = remember { mutableStateOf(group?.source.orEmpty()) }
    val period = remember { mutableStateOf(existing.values.firstOrNull()?.get("goal")?.get("period")?.text ?: model.period) }
    val targets = remember {
        mutableStateOf(existing.mapValues { (_, a) -> a["target"].num.toBigDecimal().stripTrailingZeros().toPlainString() })
    }
    val saving = remember { mutableStateOf(false) }
    val sourceLabel = group?.sourceLabel ?: sources.value.firstOrNull { it.first == source.value }?.second.orEmpty()
    val ready = !saving.value && targets.value.values.any { (it.trim().toDoubleOrNull() ?: 0.0) > 0 }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${spec.title} goals", style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            Text(spec.description, style = Type.sans(13.sp, color = Palette.secondary))
            GoalBundleScopeMenu(model, locked, bundleScope, scopeId)()
            if (bundleScope.value != "workspace") GoalBundleScopeIdMenu(model, bundleScope, scopeId)()
            GoalBundleSourceMenu(locked, kind, sources, source, sourceLabel)()
            GoalBundlePeriodMenu(locked, period)()
            bundleMetrics.forEach { metric ->
                val key = metric["key"].str
                Text(metric["label"].str, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                GoalTextField(
                    targets.value[key].orEmpty(),
                    { targets.value = targets.value + (key to it) },
                    placeholder = "Target for ${metric["label"].str}",
                    numeric = true,
                )
            }
            Text(
                if (saving.value) "Saving…" else "Save goals",
                textAlign = TextAlign.Center,
                style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.paper else Palette.secondary),
                modifier = Modifier.fillMaxWidth().clip(capsule).background(if (ready) Palette.ink else Palette.hairline)
                    .tap(enabled = ready) {
                        scope.launch {
                            goalBundleSaveAction(
                                bundleMetrics, sourceLabel, existing, model, onDismiss, onSaved, locked, spec,
                                bundleScope, scopeId, targets, source, period, saving,
                            )
                        }
                    }
                    .padding(vertical = 12.dp),
            )
        }
    }
}
