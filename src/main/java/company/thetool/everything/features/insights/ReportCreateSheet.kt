/*
 * Runs the create-report sheet from local state: the name, the description and a saving flag. The
 * button is enabled only while the name is not blank and no request is running. A tap sets the
 * flag, then posts from a coroutine in the composition's scope. On success it hands the result to
 * the model and closes the sheet. On an exception it shows a toast and keeps the sheet open.
 * Either way it clears the flag.
 */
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
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * A new custom report, from the tab strip's "+": its name and what it is for. Creating posts it to
 * /api/reports/custom and opens its tab.
 */
@Composable
internal fun ReportCreateSheet(model: ReportsModel, onDismiss: () -> Unit) {
    // The scope belongs to this composition, so a request still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Worked out again on every recomposition. A name of only spaces counts as blank and keeps the
    // button disabled, and a running save disables it too.
    val ready = name.value.isNotBlank() && !saving.value
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("New report", style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            ReportNameField(name)
            ReportDescriptionField(description)
            Text(
                if (saving.value) "Creating…" else "Create report",
                textAlign = TextAlign.Center,
                style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.paper else Palette.secondary),
                modifier = Modifier.fillMaxWidth().clip(capsule).background(if (ready) Palette.ink else Palette.hairline)
                    .tap(enabled = ready) {
                        // Setting the flag first switches the label to "Creating…" and greys out
                        // the button once the screen recomposes.
                        saving.value = true
                        scope.launch {
                            try {
                                // Both fields are trimmed, so "  Q3 pipeline " is sent as "Q3
                                // pipeline". An empty or blank description is sent as null, not as
                                // an empty string.
                                val body = mapOf("name" to name.value.trim(), "description" to description.value.trim().ifEmpty { null })
                                val report = InsightService.post("/api/reports/custom", body)
                                Haptic.success()
                                // select = true asks the model to switch to the new report's tab.
                                // The sheet closes only after that call, and only on success.
                                model.reportSaved(report, select = true)
                                onDismiss()
                            } catch (_: Exception) {
                                // On failure the sheet stays open with what was typed, so the user
                                // can try again.
                                Toasts.error("Couldn't create the report")
                            } finally {
                                // Runs after both success and failure, so the button comes back
                                // after an error.
                                saving.value = false
                            }
                        }
                    }
                    .padding(vertical = 12.dp),
            )
        }
    }
}
