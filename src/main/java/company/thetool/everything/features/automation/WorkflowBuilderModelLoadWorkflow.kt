/*
 * Reads the workflows row whose id equals the model's id, giving null when there is no such row.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.Db

// Any failure yields null.
internal suspend fun WorkflowBuilderModel.loadWorkflow(): J? = runCatching {
    Db.from("workflows").select("*").eq("id", id).limit(1).execute().let { J(it.json).array }.firstOrNull()
}.getOrNull()
