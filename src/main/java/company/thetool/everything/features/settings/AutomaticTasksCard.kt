/*
 * Renders a settings card with one automatic-task switch per TasksRow, backed by shared Compose
 * state for the loaded profile values and for the field being saved. While the values are null,
 * each row shows a spinner instead of a switch. Flipping a switch writes the new value into the
 * map at once, marks that field as saving, and then launches a profile update in the given scope.
 * If the update throws, the old value is restored and an error toast appears; the saving marker is
 * cleared after either outcome.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null values map means settings are not loaded yet. The saving field holds the name of the
 * single field whose write is in progress, or null.
 */
internal class AutomaticTasksCard(
    private val rows: List<TasksRow>,
    private val scope: CoroutineScope,
    private val values: MutableState<Map<String, Boolean>?>,
    private val saving: MutableState<String?>
) {
    /**
     * Draws the whole card; the ColumnScope argument is not used by the body.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // One shape instance is shared by background and border so the fill and outline have the
        // same corners.
        val shape = ContinuousShape(16.dp)
        Column(
            modifier = Modifier.fillMaxWidth().webCard(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Automatic tasks",
                    style = Type.sans(size = 16.sp, weight = FontWeight.SemiBold, color = Palette.ink)
                )
                Text(
                    text = "Let the app put work on your Tasks page for you.",
                    style = Type.sans(size = 14.sp, color = Palette.secondary)
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.ground, shape)
                    .border(0.5.dp, Palette.hairline.copy(alpha = 0.6f), shape),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Dividers go only between rows, so three rows get two dividers.
                rows.forEachIndexed { idx, row ->
                    if (idx > 0) SettingsDivider(0.dp)
                    val m = values.value
                    if (m != null) {
                        val label = row.label
                        val hint = row.hint
                        // A field missing from the map shows the row's fallback; with m = {} and
                        // fallback = true, the switch renders on.
                        val checked = m[row.field] ?: row.fallback
                        val isSaving = saving.value == row.field
                        // Keyed on m, so every new map rebuilds the lambda; it captures this
                        // composition's m as the base for the optimistic write.
                        val onCheckedChange: (Boolean) -> Unit = remember(m, row, scope) {
                            { next: Boolean ->
                                val uid = SettingsDB.userId
                                // Without a user id the tap is ignored and no state changes.
                                if (uid != null) {
                                    // Captured before the optimistic write so a failed save can
                                    // restore exactly what was shown.
                                    val prev = m[row.field] ?: row.fallback
                                    // Optimistic update; rolled back if the save fails.
                                    values.value = m + (row.field to next)
                                    saving.value = row.field
                                    scope.launch {
                                        try {
                                            SettingsDB.update(
                                                "profiles",
                                                mapOf(row.field to next),
                                                id = uid
                                            )
                                            SettingsToaster.success(if (next) row.on else row.off)
                                        } catch (e: Exception) {
                                            // Rollback merges into the current map, not the
                                            // captured m, so other fields changed during the save
                                            // are kept; e.g. {a=true, b=false} with a failing on a
                                            // true→false save becomes {a=true, b=false} again.
                                            values.value =
                                                (values.value ?: emptyMap()) + (row.field to prev)
                                            SettingsToaster.error("Could not save that")
                                        }
                                        // Runs after success or a caught exception, unlocking the
                                        // row's saving indicator.
                                        saving.value = null
                                    }
                                }
                            }
                        }
                        SettingsToggleRow(
                            title = label,
                            hint = hint,
                            checked = checked,
                            saving = isSaving,
                            onCheckedChange = onCheckedChange
                        )
                    } else {
                        // No stored values: plain row without a toggle.
                        SettingsRow(
                            label = row.label,
                            hint = row.hint,
                            weight = FontWeight.Medium,
                            trailing = {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
