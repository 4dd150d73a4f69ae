package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import kotlinx.serialization.json.JsonObject

class RecordDetailModel(
    private val table: String,
    private val fields: List<RecordField>,
    private val relations: List<RecordRelation>,
    titleKey: String,
) : RecordOptionEditor {

    internal val svc: RecordsService

    // ── VERIFICATION ──

    private suspend fun afterPersonSave(field: String, value: Any?) {
        when (field) {
            "company_id" ->
                // Fetch the whole company row for the linked id.
                company = (value as? String)?.let { cid ->
                    safe { svc.row(Db.from("companies").select("*").eq("id", cid)) }
                }
            "email" -> {
                // A non-string value returns early, so nothing is saved or verified.
                val newEmail = value as? String ?: return
                // The address is lowercased once, so the stored row, the verification call and the
                // toasts all use the same form.
                val v = newEmail.lowercase()
                val primary = primaryEmail
                val now = Instant.now().toString()
                if (primary != null) safe { recordEmailCheck(v, now, primary) }
                else safe {
                    Db.from("contact_emails").insert(
                        mapOf(
                            "contact_id" to id,
                            "email" to v,
                            "label" to "work",
                            "is_primary" to true,
                            "sort_order" to 0,
                        ),
                        false,
                    ).execute()
                }
                // Reload before verifying so the saved address shows while the check runs.
                reloadEmails()
                emailVerifying = true
                val outcome = safe { verifyEmail(v, primary) } as? JsonObject
                emailVerifying = false
                // With no JSON object or no status, return here; the record keeps its old
                // email_status and emails are not reloaded again.
                val status = outcome?.text("status") ?: return
                record = record?.with("email_status" to status)
                reloadEmails()
                if (status == "invalid")
                    Toasts.show("$v is undeliverable. Looking for a working address…")
                if (status == "questionable")
                    Toasts.show("$v could not be confirmed. Looking for a working address…")
                // Both "invalid" and "questionable" start a search for a replacement after the
                // toast.
                if (status == "invalid" || status == "questionable") findEmail()
            }
            "phone" -> {
                // The number is stored as given; unlike email, it is not normalised.
                val newPhone = value as? String ?: return
                val primary = primaryPhone
                if (primary != null) {
                    safe { updatePrimaryPhone(newPhone, primary) }
                } else {
                    safe {
                        Db.from("contact_phones").insert(
                            mapOf(
                                "contact_id" to id,
                                "phone" to newPhone,
                                "phone_type" to "mobile",
                                "is_primary" to true,
                                "sort_order" to 0,
                            ),
                            false,
                        ).execute()
                    }
                }
                phoneVerifying = true
                safe { verifyPhone(newPhone) }
                // Phones are reloaded before the flag clears, and the verification result is not
                // inspected here.
                reloadPhones()
                phoneVerifying = false
            }
            "email_status" ->
                // Apply the status to the primary email, then reload the emails.
                primaryEmail?.let { p ->
                    safe { updateEmailStatus(value, p) }
                    reloadEmails()
                }
        }
    }

}
