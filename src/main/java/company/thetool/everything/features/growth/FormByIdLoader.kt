package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB

/** Loads one non-deleted form by [id], or null if not found or on error. */
internal class FormByIdLoader(private val id: String) {
    /**
     * A row with deleted_at set gives null, the same as an id with no row.
     */
    suspend operator fun invoke(): SJ? = runCatching {
        Db.from("forms").select("*").eq("id", id).isNull("deleted_at").limit(1)
            .let { SettingsDB.json(it).array.firstOrNull() }
    }.getOrNull()
}
