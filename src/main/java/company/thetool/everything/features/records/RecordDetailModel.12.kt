package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Self-contained data + actions for one record detail screen. */
class RecordDetailModel(
    private val svc: RecordsService,
    val entity: RecordEntity,
    val id: String,
) : RecordOptionEditor {

    // ── LinkedIn enrichment ──

    /** Pull fresh LinkedIn data on demand. Desktop-connected -> enrich through the phone bridge, reload
     *  so new fields surface, and (person only) find the email if still missing; otherwise queue a
     *  manual-priority job (priority 10) for the desktop extension and reload after a pause. */
    suspend fun enrich(silent: Boolean = false, trustIdentity: Boolean = false) {
        val rec = record ?: return
        val userId = svc.userId ?: return
        // Guards against overlapping runs; the flag is set only once an identifier exists, so an
        // early return here leaves it untouched.
        if (enriching) return
        val identifier = if (entity == RecordEntity.Person) RecordLinkedInIdentifier.bestPerson(rec)
        else RecordLinkedInIdentifier.bestCompany(rec)
        if (identifier == null) {
            if (!silent) Toasts.error(
                if (entity == RecordEntity.Person) "Add a LinkedIn URL, LinkedIn URN, or Sales Nav URN to this person first."
                else "Add a LinkedIn identifier to enable enrichment"
            )
            return
        }
        // The stage comes from the connection state now, which is checked again below and could
        // differ by then.
        enrichStage = if (LinkedInPhone.isConnected()) "fetch" else "queue"
        enriching = true
        try {
            if (!silent) safe {
                val path = "/api/${if (entity == RecordEntity.Person) "contacts" else "companies"}/$id/enrichment-snapshot"
                svc.post(path, mapOf("reason" to "manual_enrich", "nextLinkedinUrl" to null))
            }
            if (LinkedInPhone.isConnected()) {
                // Desktop connected: run enrichment through the bridge.
                try {
                    LinkedInPhone.enrich(
                        entity = if (entity == RecordEntity.Person) "person" else "company",
                        id = id, identifierType = identifier.type, identifierValue = identifier.value,
                        trustIdentity = trustIdentity,
                    )
                    enrichStage = "save"
                    load()         // reload so the new fields surface
                    if (!silent) Toasts.show("Profile updated from LinkedIn")

                    if (entity == RecordEntity.Person) {
                        // Read the record after load() so the email check sees the freshly
                        // enriched fields.
                        val updated = record
                        if (updated?.text("email") == null && canSearchForEmail) {
                            findEmail(silent = true)
                        }
                    }
                } catch (e: Exception) {
                    // Rethrow cancellation so the coroutine actually stops instead of the
                    // cancellation surfacing as an error toast.
                    if (e is CancellationException) throw e
                    if (!silent) Toasts.error(e.message ?: "Enrichment failed")
                }
            } else {
                // Silent runs never queue desktop jobs; this return still passes through the
                // finally block, so the enriching flag is cleared.
                if (silent) return
                // No desktop connection: queue a manual (priority 10) job for the desktop extension.
                try {
                    val payload = mapOf(
                        "entity_type" to (if (entity == RecordEntity.Person) "person" else "company"),
                        "entity_id" to id,
                        "identifier_type" to identifier.type,
                        "identifier_value" to identifier.value,
                        "trust_identity" to trustIdentity,
                    )
                    val row = mapOf(
                        "owner_id" to userId, "action_type" to "enrich", "priority" to 10,
                        "contact_id" to if (entity == RecordEntity.Person) id else null,
                        "payload" to payload,
                    )
                    Db.from("linkedin_action_queue").insert(row, false).execute()
                    Toasts.show("Queued on your desktop extension - pulling LinkedIn data in a moment.")
                    // A fixed 12 s pause before reloading; the queued job may not have finished by
                    // then.
                    delay(12_000)
                    load()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Trim drops the trailing space left when the exception has no message.
                    Toasts.error("Could not queue enrichment: ${e.message.orEmpty()}".trim())
                }
            }
        } finally {
            enriching = false
        }
    }

    /** Silently enrich on open when the stored fields have gone stale and the desktop is connected. */
    suspend fun refreshIfStale() {
        val rec = record ?: return
        if (LinkedInPhone.isConnected() && RecordDetailModel.isStale(rec, entity == RecordEntity.Person)) {
            enrich(silent = true)
        }
    }
}
