/*
 * Reads the workflow_nodes rows whose workflow_id equals the model's id, ordered by position. load
 * turns each row into a WFNode.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.Db

// Any failure yields an empty list.
internal suspend fun WorkflowBuilderModel.loadNodes(): List<J> = runCatching {
    Db.from("workflow_nodes").select("*")
        .eq("workflow_id", id).order("position", false).execute().let { J(it.json).array }
}.getOrDefault(emptyList())
