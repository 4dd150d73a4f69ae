package company.thetool.everything.features.records

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

class RecordDetailModel : RecordOptionEditor {

    // ── Person fetch ──────────────────────────────────────────────────────────

    /** Fetches all person-related data in parallel and stores each result. */
    private suspend fun loadPerson() {
        // Any failing child cancels the remaining fetches and is rethrown here, and this call
        // returns only after every fetch has finished.
        coroutineScope {
            val companyId = record?.text("company_id")
            // With no record or no "id", each of these fetches yields null, which is stored as an
            // empty list below.
            val emailsD = async { record?.text("id")?.let { defaultEmailService().list(it) } }
            val phonesD = async { record?.text("id")?.let { defaultPhoneService().list(it) } }
            val expD    = async { record?.text("id")?.let { defaultExperienceService().list(it) } }
            val eduD    = async { record?.text("id")?.let { defaultEducationService().list(it) } }
            val linksD  = async { record?.text("id")?.let { defaultLinkService().recordLinks(resourceType(), it) } }
            val ticketsD = async { record?.text("id")?.let { defaultTicketService().list(it) } }
            val companyD = async { defaultEmployerService().employer(companyId) }
            val chromeD = async { record?.text("id")?.let { RecordChromeService.load(resourceType(), it) } }

            // These are assigned one at a time, so if a later await throws, the fields set before
            // it keep their new values.
            emails      = emailsD.await() ?: emptyList()
            phones      = phonesD.await() ?: emptyList()
            experiences = expD.await() ?: emptyList()
            education   = eduD.await() ?: emptyList()
            tickets     = ticketsD.await() ?: emptyList()
            company     = companyD.await()
            chromeD.await()

            val links = linksD.await() ?: emptyList()
            // Links without a "document_id" are skipped, so documents() may receive an empty list.
            val docIds = links.mapNotNull { it.text("document_id") }
            val docsD  = async { defaultDocumentService().documents(docIds) }
            val refsD  = async { record?.text("id")?.let { defaultRecordReferenceService().references(it) } }

            // Second batch, started once the linked document ids are known
            val stripeD = async { companyId?.let { defaultStripeService().customer(it) } }
            val githubD = async { companyId?.let { defaultGithubUserService().user(it) } }
            val stchD   = async { defaultChargeService().charges() }

            documents = docsD.await()
            refsD.await()
            stripeD.await()
            githubD.await()
            stchD.await()
        }
    }

}
