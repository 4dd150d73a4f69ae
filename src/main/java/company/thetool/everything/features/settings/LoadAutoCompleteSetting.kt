package company.thetool.everything.features.settings

import company.thetool.everything.data.Db

/** The workspace's `auto_complete_tasks_on_reply` column; null if the read fails. */
suspend fun loadAutoCompleteSetting(ws: String): SJ? = runCatching {
    // Any exception from the query, including from single(), becomes null.
    SettingsDB.json(Db.from("workspaces").select("auto_complete_tasks_on_reply").eq("id", ws).single())
}.getOrNull()
