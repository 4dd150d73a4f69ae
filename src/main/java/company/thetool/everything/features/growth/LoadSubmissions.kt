/*
 * Fetches the form_id of each form_submissions row whose form_id is in ids. Empty input skips the
 * query, and any thrown error gives an empty list.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB

internal suspend fun loadSubmissions(ids: List<String>): List<SJ> {
    if (ids.isEmpty()) return emptyList()
    return runCatching {
        SettingsDB.json(
            Db.from("form_submissions").select("form_id").`in`("form_id", ids),
        ).array
    }.getOrDefault(emptyList())
}
