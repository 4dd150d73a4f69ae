/*
 * Looks up the plan_templates row whose id matches, returned as a list of rows.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

suspend fun loadPlanTemplate(id: String): List<SJ> {
    val query = Db.from("plan_templates")
        .select("*")
        .eq("id", id)
        .limit(1)
    return rows(query)
}
