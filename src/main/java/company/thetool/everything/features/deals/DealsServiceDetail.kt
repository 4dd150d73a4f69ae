/*
 * Assembles the deal detail view in two concurrent rounds inside one coroutine scope: the first
 * round loads the deal's link rows, plan rows and logs, and the second uses the linked contact and
 * company ids. Link rows whose joined record is absent are dropped, not treated as errors. Contact
 * logs are merged into the deal's journey and enriched through withActors before returning. An
 * exception from any awaited lookup leaves coroutineScope and cancels the remaining children.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.getId
import company.thetool.everything.features.records.dbl
import company.thetool.everything.features.records.raw
import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.text
import company.thetool.everything.features.records.with

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Loads a deal together with its linked contacts, companies, documents and products, its merged
 * journey (deal logs plus the linked contacts' logs, newest first, at most 100), the companies'
 * subscriptions and payments, the plan summary and the deal's meeting.
 */
suspend fun DealsService.detail(id: String): DealDetailData = coroutineScope {
    // deal throws when the row is absent, so a missing deal fails before any fan-out starts.
    val record = deal(id)
    // Fan out the independent lookups for the deal's related data.
    val contactsD = async { fetchContactLinks(id) }
    val companiesD = async { fetchCompanyLinks(id) }
    val docsD = async { fetchDocLinks(id) }
    val prodsD = async { fetchProductLinks(id) }
    val journeyD = async { fetchDealLogs(id) }
    val stagesD = async { fetchPlanRows(id) }

    val contacts = contactsD.await().mapNotNull { link ->
        val c = row(link, "contacts") ?: return@mapNotNull null
        DealPerson(getId(c), c.raw("name") ?: "", text(c, "email"), text(c, "image_url"), text(c, "job_title"), row(c, "company")?.let { text(it, "name") })
    }
    val companies = companiesD.await().mapNotNull { link ->
        val c = row(link, "companies") ?: return@mapNotNull null
        DealCompanyRow(getId(c), c.raw("name") ?: "", text(c, "domain"), text(c, "logo_url"), text(c, "industry"))
    }
    val documents = docsD.await().mapNotNull { link ->
        val d = row(link, "documents") ?: return@mapNotNull null
        DealDocumentRow(getId(d), text(d, "title"), text(d, "status"), text(d, "created_at"))
    }
    val products = prodsD.await().mapNotNull { link ->
        val p = row(link, "products") ?: return@mapNotNull null
        // The linked price row overrides the product's own fields; for example, unit_amount 49.0
        // on the price wins over price 59.0 on the product, and with neither the price is 0.0 and
        // currency "USD".
        val price = row(link, "product_prices")
        DealProductRow(
            id = getId(p),
            name = p.raw("name") ?: "",
            price = price?.let { it.dbl("unit_amount") } ?: p.dbl("price") ?: 0.0,
            currency = price?.let { text(it, "currency") } ?: text(p, "currency") ?: "USD",
            imageUrl = text(p, "image_url"),
            sku = text(p, "sku"),
            billingInterval = price?.let { text(it, "billing_interval") } ?: text(p, "billing_interval"),
        )
    }
    val stages = stagesD.await()
    // Only the first plan row is summarised, and summaryD yields null when there are no plan rows.
    val plan = stages.firstOrNull()
    val contactIds = contacts.map { it.id }
    val companyIds = companies.map { it.id }

    // Second fan-out, keyed by the linked contacts and companies.
    val contactJourneyD = async { fetchContactLogs(contactIds) }
    // contactIds and companyIds must come from the awaited first round, which is why these lookups
    // start only now.
    val subjectsD = async { companySubscriptions(companyIds) }
    val paymentsD = async { fetchPays(companyIds) }
    val summaryD = async { plan?.let { planSummaryFor(it) } }
    val meetingD = async { fetchMeeting(id) }

    // Tag each contact log's metadata with its contact's name and image unless a name is already set.
    val byId = contacts.associateBy { it.id }
    val journeyLogs = journeyD.await()
    val enrichedContactJourney = contactJourneyD.await().map { log ->
        val meta = row(log, "metadata")
        // Metadata that already has _contact_name is kept as is, so an existing name is never
        // overwritten.
        if (meta?.let { text(it, "_contact_name") } != null) return@map log
        val person = text(log, "entity_id")?.let { byId[it] } ?: return@map log
        // Absent metadata becomes an empty object so the contact tags can still be attached.
        val base = meta ?: JsonObject(emptyMap())
        log.with("metadata" to base.with("_contact_name" to person.name, "_contact_image_url" to person.imageUrl))
    }
    // Missing or unparseable created_at values get 0.0 as their sort key, and the cap of 100
    // applies after deal and contact logs are merged.
    val journey = (journeyLogs + enrichedContactJourney)
        .sortedByDescending { log ->
            text(log, "created_at")?.let { runCatching { Timestamp.parse(it) }.getOrElse { 0.0 } } ?: 0.0
        }
        .take(100)
    DealDetailData(
        deal = record,
        contacts = contacts,
        companies = companies,
        documents = documents,
        products = products,
        activity = withActors(journey),
        subscriptions = subjectsD.await(),
        payments = paymentsD.await(),
        plan = summaryD.await(),
        recentMeeting = meetingD.await(),
    )
}
