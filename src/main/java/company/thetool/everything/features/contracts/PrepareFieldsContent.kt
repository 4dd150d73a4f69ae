/*
 * Renders the placed fields of one page, each as a PlacedField whose gestures feed back into
 * shared state: selection goes to selectedState and configuration to configFieldState. Move,
 * resize and removal go through helpers that act on fieldsState by field id, and move and resize
 * also get persistJobs and scope.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Renders every field placed on one page.
 */
internal class PrepareFieldsContent(
    val fieldsState: MutableState<List<PrepField>>,
    val persistJobs: Map<String, Job>,
    val scope: CoroutineScope,
    val recipientsState: MutableState<List<J>>,
    val brandColorState: MutableState<String?>,
    val selectedState: MutableState<String?>,
    val configFieldState: MutableState<PrepField?>,
) {
    @Composable
    operator fun BoxScope.invoke(page: Int, pw: Float) {
        // Reading fieldsState.value here re-runs the filter whenever the list changes, and a page
        // with no fields draws nothing.
        fieldsState.value.filter { it.page == page }.forEach { f ->
            val fc = color(recipientsState, brandColorState, f.recipientId)
            // The callbacks are remembered with f as a key, so they are rebuilt when the field
            // changes. onSelect toggles: with "a" selected, tapping "a" clears the selection and
            // tapping "b" selects "b".
            PlacedField(
                f = f, rc = fc, pw = pw,
                selected = selectedState.value == f.id,
                onSelect = remember(f) {
                    { selectedState.value = if (selectedState.value == f.id) null else f.id }
                },
                onMove = remember(persistJobs, scope, f) {
                    { tx, ty -> move(fieldsState, persistJobs, scope, f.id, tx, ty) }
                },
                onResize = remember(persistJobs, scope, f) {
                    { nx, ny -> resize(fieldsState, persistJobs, scope, f.id, nx, ny) }
                },
                onRemove = remember(scope, f) {
                    { removeField(scope, fieldsState, selectedState, f.id) }
                },
                onConfigure = remember(f) { { configFieldState.value = f } },
            )
        }
    }
}
