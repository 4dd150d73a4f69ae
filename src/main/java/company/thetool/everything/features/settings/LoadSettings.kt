package company.thetool.everything.features.settings

import company.thetool.everything.data.Db

/** The settings row; null if the read fails. */
suspend fun loadSettings(ws: String): SJ? = runCatching {
    // One query reads all five setting columns into a single SJ.
    SettingsDB.json(
        Db.from("workspaces")
            .select("send_settings, unsubscribe_settings, reply_intent_settings, default_currency, brand_color")
            .eq("id", ws).single()
    )
}.getOrNull()
