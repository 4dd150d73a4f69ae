/*
 * Deletes the target_accounts row matching the target's id, then runs onChange; a failure in
 * either step shows the same error toast.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

suspend fun removeTarget(target: JsonObject, onChange: () -> Unit, ) {
    try {
        Db.from("target_accounts")
            .delete()
            .eq("id", target.getId())
            .execute()
    } catch (e: Exception) {
        Toasts.error("Could not remove target")
        // Returns early so onChange never runs after a failed delete.
        return
    }

    try {
        onChange()
    } catch (e: Exception) {
        Toasts.error("Could not remove target")
    }
}
