package company.thetool.everything.features.settings

import company.thetool.everything.data.Db

/** The role of [uid] in workspace [ws]; null if the read fails. */
suspend fun loadRole(ws: String, uid: String): SJ? = runCatching {
    // Keeps at most one membership row, and first takes it.
    SettingsDB.first(
        Db.from("workspace_members").select("role")
            .eq("workspace_id", ws).eq("user_id", uid).limit(1)
    )
}.getOrNull()
