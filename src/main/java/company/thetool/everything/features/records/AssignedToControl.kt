/*
 * Binds the record's assigned_to field to a member picker, saving each value it reports through
 * the given scope.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable internal fun AssignedToControl(model: RecordDetailModel, r: JsonObject, scope: CoroutineScope) =
    RecordMemberControl(model.members, r.text("assigned_to")) { scope.saveCompanyProperty(model, "assigned_to", it) }
