/*
 * Loads plan rows without a filter, all columns, newest update first.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadPlanRows(): List<SJ> = rows(
    Db.from("plans").select(columns = "*").order("updated_at", ascending = false),
)
