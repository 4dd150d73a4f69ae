package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

class RecordDetailModel(
    private val entity: RecordEntity,
    val id: String,
    private val svc: RecordsService,
) : RecordOptionEditor {

    private var emailSettled = false

    /**
     * Settles the email status once per visit. Only person records are verified; a valid status
     * is kept, an ended role or invalid address goes straight to a silent email search.
     */
    suspend fun settleEmailOnVisit() {
        if (entity != RecordEntity.Person || emailSettled) return
        if (record == null) return
        // Marked before any network call so a repeat visit during verification does nothing. A
        // visit before the record loads leaves the flag clear, so a later visit can still run.
        emailSettled = true

        // The primary email's fields win over the record's own fields. With no email found
        // anywhere, this returns and stays settled.
        val primary = primaryEmail
        val email = primary?.let { text(it, "email") }
            ?: record?.let { text(it, "email") }
            ?: return
        val status = primary?.let { text(it, "email_status") }
            ?: record?.let { text(it, "email_status") }
            ?: "no_status"

        if (status == "valid") return // settled
        if (status == "role_ended" || status == "invalid") {
            if (canSearchForEmail) findEmail(true) // silent
            return
        }

        emailVerifying = true
        val result = safe {
            svc.post(
                "/api/verify-email",
                mapOf("email" to email, "emailId" to primary?.let { getId(it) }, "contactId" to id),
            )
        } as? JsonObject
        emailVerifying = false

        // If there is no response, or it has no status, the record stays unchanged.
        val newStatus = result?.let { text(it, "status") } ?: return
        if (newStatus != "no_status") {
            record = record?.with("email_status" to newStatus)
            reloadEmails()
        }
        // Invalid or questionable: try to find a better address.
        if ((newStatus == "invalid" || newStatus == "questionable") && canSearchForEmail) {
            findEmail(true) // silent
        }
    }

    /** Looks up a phone number for this contact and reports the outcome in a toast. */
    suspend fun findPhone() {
        // Stops overlapping lookups. The finally block clears the flag even on failure or
        // cancellation.
        if (phoneFinding) return
        phoneFinding = true
        try {
            val r = svc.post("/api/enrichment/phone", mapOf("contactId" to id)) as? JsonObject
            val num = r?.let { text(it, "phone") }
            when {
                r != null && flag(r, "found") && num != null -> {
                    record = record?.with("phone" to num)
                    reloadPhones()
                    Toasts.show("Found ${RecordFormat.phone(num)}")
                }
                r?.let { text(it, "reason") } == "no_linkedin_url" ->
                    Toasts.error("No LinkedIn URL on this person to search from.")
                else -> Toasts.error("No number found for this person.")
            }
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation passes through instead of showing an error toast.
            if (e is CancellationException) throw e
            // An empty message counts as missing, so "Lookup failed" is shown.
            Toasts.error(e.message?.ifEmpty { null } ?: "Lookup failed")
        } finally {
            phoneFinding = false
        }
    }

    /** Adds an email or phone to this contact: insert, confirm with a toast, then reload the list. */
    suspend fun addChannel(kind: String, raw: String) {
        val value = raw.trim()
        if (value.isEmpty()) return
        try {
            if (kind == "email") {
                val row = svc.row(
                    Db.from("contact_emails").insert(
                        mapOf(
                            "contact_id" to id,
                            "email" to value,
                            "label" to "work",
                            "is_primary" to false,
                            "sort_order" to emails.size,
                        ),
                    ),
                ) as JsonObject
                Toasts.show("Email added")
                // The insert has already succeeded, so a failure here must not show the "Failed to
                // add" toast.
                safe { addChannelEmailBlock(value, row) }
                reloadEmails()
            } else {
                // If the number can't be converted, the trimmed input is stored as typed.
                val e164 = RecordPhoneFormat.e164(value) ?: value // stored E.164
                Db.from("contact_phones").insert(
                    mapOf(
                        "contact_id" to id,
                        "phone" to e164,
                        "phone_type" to "mobile",
                        "is_primary" to false,
                        "sort_order" to phones.size,
                    ),
                    returning = false,
                ).execute()
                Toasts.show("Phone added")
                safe { addChannelPhoneBlock(e164) }
                reloadPhones()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(if (kind == "email") "Failed to add email" else "Failed to add phone")
        }
    }
}
