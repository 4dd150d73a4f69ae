/*
 * Loads all tasks belonging to one plan template, ordered by their sort_order column.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

suspend fun loadPlanTemplateTasks(id: String): List<SJ> {
    val query = Db.from("plan_template_tasks")
        .select("*")
        .eq("template_id", id)
        .order("sort_order", true)
    return rows(query)
}
