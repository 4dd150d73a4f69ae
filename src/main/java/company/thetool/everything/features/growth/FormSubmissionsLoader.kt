package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB

/** Loads up to 500 responses for a form, newest first, or an empty list on error. */
internal class FormSubmissionsLoader(private val id: String) {
    suspend operator fun invoke(): List<SJ> = runCatching {
        // The sort runs before the limit, so the 500 newest are kept and anything older is
        // dropped. A failure and a form with no responses both give an empty list.
        Db.from("form_submissions").select("*").eq("form_id", id)
            .order("created_at", ascending = false).limit(500)
            .let { SettingsDB.json(it).array }
    }.getOrElse { emptyList() }
}
