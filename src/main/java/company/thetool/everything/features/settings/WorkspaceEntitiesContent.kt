/*
 * Draws the workspace's entity section from shared state. It shows a hint once loading has
 * finished with no entities, a two-row skeleton while loading, and then one card per entity. Each
 * card gets three handlers: a delete launched in the given scope, a confirm that stores the
 * entity's id in confirmDelete, and a click action object.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// MARK: - Entities: empty hint, skeleton until loaded, then entity cards.

class WorkspaceEntitiesContent(
    private val loaded: MutableState<Boolean>,
    private val entities: MutableState<List<SJ>>,
    private val workspaceId: String?,
    private val scope: CoroutineScope,
    private val resolved: Boolean,
    private val confirmDelete: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit {
        if (loaded.value && entities.value.isEmpty()) {
            Text(
                "No entities yet - add one to auto-fill your supplier details on contracts.",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }

        if (!loaded.value) {
            SettingsSkeleton(rows = 2)
        }

        for (sj in entities.value) {
            val id = sj["id"].str
            // Keying each card by id keeps its remembered handlers tied to the same entity when
            // the list is reordered or shrinks.
            key(id) {
                val onDelete = remember(workspaceId, scope, sj, resolved) {
                    {
                        // When there is no workspace id, the delete handler does nothing.
                        workspaceId?.let { wid ->
                            scope.launch {
                                deleteEntityAction(
                                    entity = sj,
                                    workspaceId = wid,
                                    resolved = resolved,
                                    loaded = loaded,
                                    entities = entities,
                                )
                            }
                        }
                        Unit
                    }
                }
                val onConfirm = remember(sj) { { confirmDelete.value = sj["id"].str; Unit } }
                // Unlike the delete handler, a missing workspace id is passed on as an empty
                // string instead of skipping the action.
                val onAction = remember(workspaceId, scope, sj, resolved) { WorkspaceEntityClickAction(workspaceId.orEmpty(), scope, sj, resolved, loaded, entities) }

                EntityCard(sj, onDelete, onConfirm, onAction)
            }
        }
    }
}
