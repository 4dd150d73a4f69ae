package company.thetool.everything.features.records

import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class RecordDetailModel(
    /** The kind of record this model edits (company or person). */
    private val entity: RecordEntity,
    /** The record's id. */
    private val id: String,
) : RecordOptionEditor {
    private val svc =
        RecordsService.shared

    /** Saves a set of field updates, marks those fields as edited by hand and
     *  runs the follow-up steps for linked data. Returns true on success; on
     *  failure a toast is shown and false is returned. */
    suspend fun saveMany(update: Map<String, Any?>): Boolean =
        try {
            // An empty map skips the service and all follow-ups and still reports success.
            if (update.isEmpty()) {
                true
            } else {
                // Last name before the save, to detect a surname landing.

                val oldLast = record?.text("last_name")

                // If this throws, nothing below runs: no fields are marked and no follow-ups
                // start. A later throw returns false even though this update already went through.
                val returned = svc.update(entity, id, update)

                // Take the server row when the update returned one.

                returned?.let {
                    record = it
                }

                // Mark the saved fields as edited by hand.

                svc.markManuallyEdited(entity, id, update.keys.toList())

                // A non-empty `linkedin_url` starts the LinkedIn sync.

                if ((update["linkedin_url"] as? String)?.isNotEmpty() == true) {
                    // Runs on the app-wide scope, not the model's.

                    AppSession.scope.launch { linkedinSync() }
                }

                // A company edit reloads the company links; a person update
                // carrying `company_id` runs the company follow-up.

                if (entity == RecordEntity.Company) {
                    reloadCompanyLinks()
                }
                // containsKey means an explicit null `company_id` still runs the follow-up.
                if (entity == RecordEntity.Person && update.containsKey("company_id")) {
                    afterPersonSave("company_id", update["company_id"])
                }

                if (entity == RecordEntity.Person) {
                    // Gets the last name read before `record` was replaced.
                    chaseEmailIfSurnameLanded(oldLast)
                }

                true
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine ends the save as a cancellation
            // rather than showing a toast and returning false.
            throw e
        } catch (e: Exception) {
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to save")
            false
        }
}
