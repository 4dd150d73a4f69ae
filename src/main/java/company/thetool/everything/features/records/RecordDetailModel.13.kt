package company.thetool.everything.features.records

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.WorkspaceBus
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Record sheet model for one row of entity.table, keyed by id; also serves as the
 * RecordOptionEditor for the four option lists.
 */
class RecordDetailModel(
    val entity: RecordEntity,
    private val id: String,
    private val svc: RecordsService,
) : RecordOptionEditor {

    /**
     * Deletes the record from the entity's table.
     * True on success, false (after an error toast) otherwise.
     */
    suspend fun delete(): Boolean = try {
        Db.from(entity.table).delete().eq("id", id).execute()
        Toasts.show(if (entity == RecordEntity.Person) "Person deleted" else "Company deleted")
        true
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller is not shown as a failed delete.
        throw e
    } catch (_: Exception) {
        Toasts.error(if (entity == RecordEntity.Person) "Failed to delete person" else "Failed to delete company")
        false
    }

    /**
     * Realtime: quietly reloads the sheet when one of the record's tables changes on the
     * workspace bus.
     */
    suspend fun listenLive(): Unit = coroutineScope {
        var reload: Job? = null
        val tables = if (entity == RecordEntity.Person) {
            setOf("contacts", "contact_emails", "contact_phones", "person_experiences", "person_education")
        } else {
            setOf("companies", "contacts", "person_experiences")
        }
        WorkspaceBus.events.collect { ev ->
            if (ev.table !in tables) return@collect
            reload?.cancel()
            // Any earlier reload is cancelled first, so a burst of bus events ends in a single
            // reload with the latest data.
            reload = launch {
                bumpLiveVersion()
                load()
            }
        }
    }

    /**
     * Saves a custom-field value. Optimistic: updates [customValues] first, POSTs the value,
     * and rolls back + toasts on failure.
     */
    suspend fun saveCustomField(fieldId: String, value: Any?) {
        // Captured before the optimistic write so a failed POST can restore it; a field that had
        // no value is removed again rather than set.
        val previous = customValues[fieldId]
        customValues = customValues + (fieldId to AppJson.encodeAny(value))
        try {
            svc.post("/api/custom-fields/values", mapOf("field_id" to fieldId, "entity_id" to id, "value" to value))
            Haptic.success()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled save is not rolled back and reported as a
            // failure.
            throw e
        } catch (_: Exception) {
            customValues = if (previous != null) customValues + (fieldId to previous)
            else customValues - fieldId
            Toasts.error("Failed to save field")
        }
    }

    /**
     * Sends a LinkedIn connect request for the record. When LinkedIn is not connected on this
     * device, the tap queues a `connect` action for the desktop worker instead.
     */
    suspend fun connect() {
        val row = record ?: return
        val userId = svc.userId ?: return
        // Guards against a second tap while a request is in flight; the finally block clears it on
        // every exit, including the early returns.
        if (connecting) return
        connecting = true
        try {
            val url = text(row, "linkedin_url")
            if (url == null) {
                Toasts.error("LinkedIn URL missing - cannot queue connection request.")
                return
            }
            // Not connected on this device: enqueue the action for the desktop worker
            // (priority 10), show it as pending, and toast.
            if (!LinkedInPhone.isConnected()) {
                val queued = mapOf(
                    "owner_id" to userId,
                    "contact_id" to id,
                    "action_type" to "connect",
                    "priority" to 10,
                    "payload" to mapOf("linkedin_url" to url, "profile_urn" to text(row, "linkedin_urn")),
                )
                try {
                    Db.from("linkedin_action_queue").insert(queued, false).execute()
                    // A failure to record the pending status does not stop the local status update
                    // or the toast.
                    safe { linkedinConnectStatus.upsertConnectStatus(row, entity.entityType, id, "pending") }
                    setLinkedInStatus("pending")
                    Toasts.show("Queued on your desktop - will send in a moment.")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toasts.error("Could not queue connection: ${e.message.orEmpty()}".trim())
                }
                // Queued path ends here, so the on-device request is never sent as well.
                return
            }
            // On-device path.
            when (val outcome = LinkedInPhone.connect(text(row, "linkedin_urn"), url, null)) {
                is LinkedInVoyager.ConnectOutcome.Failed -> {
                    Toasts.error(outcome.message)
                    // Failed skips the URN follow-up and the background refresh below.
                    return
                }
                LinkedInVoyager.ConnectOutcome.AlreadyConnected -> {
                    setLinkedInStatus("connected")
                    Toasts.show("Already connected!")
                }
                LinkedInVoyager.ConnectOutcome.AlreadySent -> {
                    setLinkedInStatus("pending")
                    Toasts.show("Connection request already sent")
                }
                LinkedInVoyager.ConnectOutcome.Sent -> {
                    setLinkedInStatus("pending")
                    Toasts.show("Connection request sent!")
                }
            }
            // Best-effort follow-up with the record's URN.
            text(row, "linkedin_urn")?.let { oldUrn ->
                safe { LinkedInPhone.learnRecipientUrn(entity.entityType, id, oldUrn) }
            }
            // Background refresh after the request.
            AppSession.scope.launch {
                safe { LinkedInSync.pollOnce() }
                runCatching { LinkedInSync.syncYoffers(force = true) }
            }
        } finally {
            connecting = false
        }
    }

    /** The owner's option list for [kind]. */
    fun options(kind: RecordOptionKind): List<RecordOption> = when (kind) {
        RecordOptionKind.Status -> statuses
        RecordOptionKind.Persona -> personas
        RecordOptionKind.Department -> departments
        RecordOptionKind.Source -> sources
    }

    /**
     * Mirrors options(); each kind maps to the same list it reads.
     */
    private fun setOptions(kind: RecordOptionKind, values: List<RecordOption>) {
        when (kind) {
            RecordOptionKind.Status -> statuses = values
            RecordOptionKind.Persona -> personas = values
            RecordOptionKind.Department -> departments = values
            RecordOptionKind.Source -> sources = values
        }
    }
}
