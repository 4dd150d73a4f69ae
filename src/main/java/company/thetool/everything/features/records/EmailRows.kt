package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/** Valid emails for this record. */
internal suspend fun RecordDetailModel.emailRows(): List<JsonObject> = svc.rows(
    Db.from("contact_emails").select("email, email_status")
        .eq("contact_id", id).eq("email_status", "valid"),
)
