/*
 * Turns fetched workflow records into display rows. It runs two database queries in parallel
 * inside one coroutine scope: one for owner profiles and one for runs started since a cutoff.
 * Either query returns an empty list when its id list is empty or the call throws, so owner fields
 * become null and run counts become zero instead of the load failing. The results are joined to
 * each record by id in memory, and the finished list replaces rows at the end.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Builds [WorkflowRow]s from the fetched rows + owners + run stats. */
internal suspend fun WorkflowsModel.loadRows(
    list: List<J>,
    ownerIds: List<String>,
    ids: List<String>,
    since: String,
) = coroutineScope {
    // Fetch owners concurrently.
    val ownersDeferred = async {
        if (ownerIds.isEmpty()) emptyList<J>()
        else try {
            val res = Db.from("profiles")
                .select("id, full_name, avatar_url, email")
                .`in`("id", ownerIds)
                .execute()
            J(res.json).array
        } catch (e: Throwable) { emptyList() }
    }
    // Fetch run stats concurrently.
    val runsDeferred = async {
        if (ids.isEmpty()) emptyList<J>()
        else try {
            val res = Db.from("workflow_runs")
                .select("workflow_id")
                .`in`("workflow_id", ids)
                .neq("status", "skipped")
                .gte("started_at", since)
                .execute()
            J(res.json).array
        } catch (e: Throwable) { emptyList() }
    }

    val ownersList = ownersDeferred.await()
    // Profiles without an id are keyed under an empty string, and a later duplicate id overwrites
    // an earlier one.
    val ownersById = buildMap { ownersList.forEach { put(it["id"].text ?: "", it) } }
    val runs = runsDeferred.await()
    val runCounts = HashMap<String, Int>()
    // Each run row adds one to its workflow's count, so three rows for "w1" give runCounts["w1"] =
    // 3. Rows without a workflow_id are skipped.
    runs.forEach { r -> val id = r["workflow_id"].text ?: return@forEach; runCounts[id] = (runCounts[id] ?: 0) + 1 }

    val loaded = list.map { e ->
        val owner = e["owner_id"].text?.let { ownersById[it] }
        WorkflowRow(
            id = e["id"].text ?: "",
            name = e["name"].text ?: "Untitled Workflow",
            status = e["status"].text ?: "draft",
            deleted = !e["deleted_at"].isNull,
            description = e["description"].text,
            triggerType = e["trigger_type"].text ?: "",
            triggerEntity = e["trigger_config"]["entity"].text,
            triggerFormId = e["trigger_config"]["form_id"].text,
            steps = e["workflow_nodes"].array.size,
            runs30d = runCounts[e["id"].text ?: ""] ?: 0,
            ownerName = owner?.let {
                it["full_name"].text ?: it["email"].text
            },
            ownerAvatar = owner?.let {
                it["avatar_url"].text
            },
            updatedAt = e["updated_at"].date,
        )
    }
    // Assigned only after both awaits and the mapping finish, so rows is replaced in a single
    // step.
    rows = loaded
}
