/*
 * Starts suspend record edits from plain, non-suspending callbacks by launching each edit on the
 * caller's coroutine scope; the call returns at once, and the edit stops if that scope is
 * cancelled.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun launchSetPrimaryRole(scope: CoroutineScope, model: RecordDetailModel, role: JsonObject) {
    scope.launch { setPrimary(model, role) }
}

/**
 * Each call launches its own coroutine, so repeated taps can run edits at the same time.
 */
private fun launchRoleEdit(scope: CoroutineScope, model: RecordDetailModel, role: JsonObject) {
    scope.launch { model.sidebarEditRole(role) }
}

private fun launchExperienceEdit(scope: CoroutineScope, model: RecordDetailModel, e: JsonObject) {
    scope.launch { model.sidebarEditExperience(e) }
}
