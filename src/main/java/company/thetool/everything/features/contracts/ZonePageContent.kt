/*
 * Draws one ZoneBox for each field on a page and turns its gestures into edits of the shared
 * fields state. A tap toggles the selected id, drags and resizes go through
 * templateEditScreenUpdate, and delete goes through templateEditScreenRemove.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ZonePageContent(
    private val fields: MutableState<List<TField>>,
    private val jobs: Map<String, Job>,
    private val scope: CoroutineScope,
    private val isZone: Boolean,
    private val selected: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    /**
     * Callbacks are remembered per field, so a new field, scope or mode rebuilds them.
     */
    @Composable
    operator fun BoxScope.invoke(page: Int, pageScale: Float) {
        // Values are clamped before updating: a drag to (-5, 12) stores (0, 12), and a resize to
        // 30×10 stores 40×20.
        fields.value.filter { it.page == page }.forEach { field ->
            ZoneBox(field, pageScale, selected.value == field.id,
                remember(field) { { selected.value = if (selected.value == field.id) null else field.id } },
                remember(jobs, scope, isZone, field) { { nx: Double, ny: Double ->
                    templateEditScreenUpdate(jobs, scope, fields, isZone, field.id,
                        mapOf("x_position" to max(0.0, nx), "y_position" to max(0.0, ny)))
                } },
                remember(jobs, scope, isZone, field) { { nw: Double, nh: Double ->
                    templateEditScreenUpdate(jobs, scope, fields, isZone, field.id,
                        mapOf("width" to max(40.0, nw), "height" to max(20.0, nh)))
                } },
                remember { { sheetOpen.value = true } },
                remember(scope, isZone, field) { { templateEditScreenRemove(scope, isZone, fields, selected, field.id) } })
        }
    }
}
