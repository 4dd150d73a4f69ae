/*
 * Suspend loaders that each query one table through Db and return the raw SJ rows. Most take a
 * list of plan or template ids and filter on it with an in clause. They share no state, so callers
 * may run them in any order or together.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadTasks(ids: List<String>): List<SJ> {
    // An empty id list returns an empty list without calling Db; the other id-filtered loaders do
    // the same.
    if (ids.isEmpty()) return emptyList()
    return Db.from("plan_tasks").select("plan_id, completed_at")
        .`in`("plan_id", ids)
        .rows()
}

internal suspend fun loadAccessTokens(ids: List<String>): List<SJ> {
    if (ids.isEmpty()) return emptyList()
    // Only tokens whose revoked_at is null are returned.
    return Db.from("plan_access_tokens").select("plan_id, token")
        .`in`("plan_id", ids)
        .isNull("revoked_at")
        .rows()
}

/**
 * This loader takes no ids, so it needs no empty guard; it reads every template with all columns,
 * ordered on updated_at.
 */
internal suspend fun loadTemplates(): List<SJ> =
    Db.from("plan_templates").select("*")
        .order("updated_at", false)
        .rows()

internal suspend fun loadTemplateStages(tids: List<String>): List<SJ> {
    if (tids.isEmpty()) return emptyList()
    // Only template_id is read, giving one row per matching stage.
    return Db.from("plan_template_stages").select("template_id")
        .`in`("template_id", tids)
        .rows()
}

internal suspend fun loadTemplateTasks(tids: List<String>): List<SJ> {
    if (tids.isEmpty()) return emptyList()
    return Db.from("plan_template_tasks").select("template_id")
        .`in`("template_id", tids)
        .rows()
}
