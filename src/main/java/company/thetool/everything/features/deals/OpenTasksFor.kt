/*
 * Requests the tasks whose entity is the given deal, through RecordsService.get.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.RecordsService

internal suspend fun openTasksFor(dealId: String) =
    RecordsService.get("/api/tasks?entity_type=deal&entity_id=$dealId")
