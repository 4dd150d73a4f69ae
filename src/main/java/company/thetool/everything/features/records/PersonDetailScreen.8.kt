package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal suspend fun deleteRow(
    model: RecordDetailModel,
    table: String,
    id: String,
    successMsg: String,
    errMsg: String,
) {
    try {
        Db.from(table).delete().eq("id", id).execute()
        model.reloadExperience()
        Toasts.show(successMsg)
    } catch (_: Exception) {
        Toasts.error(errMsg)
    }
}

private fun launchSetPrimaryRole(scope: CoroutineScope, model: RecordDetailModel, role: JsonObject) {
    val coScope = scope
    coScope.launch { setPrimary(model, role) }
}

private fun launchRoleEdit(scope: CoroutineScope, model: RecordDetailModel, role: JsonObject) {
    val coScope = scope
    coScope.launch { model.sidebarEditRole(role) }
}

private fun launchExperienceEdit(scope: CoroutineScope, model: RecordDetailModel, e: JsonObject) {
    val coScope = scope
    coScope.launch { model.sidebarEditExperience(e) }
}

// Clears the person's current primary experience, marks the given one as primary and
// copies its title and company onto the person record.
internal suspend fun setPrimary(model: RecordDetailModel, role: JsonObject) {
    try {
        // Clear the old primary before marking the new one; in the reverse order this update would
        // also clear the row just marked, leaving none primary.
        Db.from("person_experiences")
            .update(mapOf("is_primary" to false))
            .eq("contact_id", model.id)
            .eq("is_primary", true)
            .execute()
        Db.from("person_experiences")
            .update(mapOf("is_primary" to true))
            .eq("id", role.id)
            .execute()

        // A missing title or company becomes empty, so the headline can read " at Foo" or
        // "Engineer at ".
        val title = role.text("title").orEmpty()
        val company = role.text("company_name").orEmpty()
        val personUpdate = mutableMapOf<String, Any?>(
            "job_title" to title,
            "headline" to "$title at $company",
            "primary_role_locked" to true,
        )
        // Without a company_id on the role, the person keeps its existing company_id.
        role.text("company_id")?.let { personUpdate["company_id"] = it }
        RecordsService.update(RecordEntity.Person, model.id, personUpdate)?.let { model.record = it }

        // A company change needs a full load; otherwise reloading experience is enough.
        if (role.text("company_id") != null) model.load() else model.reloadExperience()
        Toasts.show("Set \"$title\" at $company as primary role")
    } catch (_: Exception) {
        Toasts.error("Failed to set primary role")
    }
}
