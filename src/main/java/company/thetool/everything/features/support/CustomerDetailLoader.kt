package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SettingsDB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads the company first, then runs the independent queries in parallel via
// async. The documents fetch runs after the document links since its `in`
// filter depends on that result.
internal suspend fun CoroutineScope.loadCustomerDetail(id: String): CustomerDetailData {
    // Not guarded: a missing company fails the load, and parentCompanyId must be known before the
    // parallel queries are built.
    val company = CustomerCompany.from(
        SettingsDB.json(Db.from("companies").select("*").eq("id", id).single())
    )
    // Subscriptions, payments and invoices cover the company and its parent, if any.
    val companyIds = listOfNotNull(id, company.parentCompanyId)

    // All independent of each other → fire them all at once, then await().
    val subs = async { loadSubscriptions(companyIds) }
    val pays = async { loadPayments(companyIds) }
    val invs = async { loadInvoices(companyIds) }
    val contactsD = async { loadContacts(id) }
    val docLinksD = async { loadDocLinks(id) }

    // These awaits are not wrapped in runCatching, so a failure in any of the five queries ends
    // the whole load, unlike the parent, documents and tickets below.
    val subscriptions = subs.await().map { CustomerSubscription.from(it) }
    val payments = pays.await().map { CustomerPayment.from(it) }
    val invoices = invs.await().map { CustomerInvoice.from(it) }
    val contacts = contactsD.await().map { CustomerContact.from(it) }
    // Links without a document_id are dropped, so documentIds can be shorter than the link list.
    val documentIds = docLinksD.await().mapNotNull { it["document_id"].text }

    // Parent company, if any; a failed lookup gives null.
    val parentCompany = company.parentCompanyId?.let { parentId ->
        runCatching {
            CustomerCompany.from(
                SettingsDB.json(Db.from("companies").select("*").eq("id", parentId).single())
            )
        }.getOrNull()
    }

    // Linked documents ordered by created_at; empty on failure.
    val documents = if (documentIds.isEmpty()) emptyList() else runCatching {
        SupportService.rows(
            Db.from("documents")
                .select("*")
                .`in`("id", documentIds)
                .order("created_at", false)
        ).map { CustomerDocument.from(it) }
    }.getOrDefault(emptyList())

    // Attributable tickets: company itself or one of its direct contacts.
    val ticketFilters = buildList {
        add("company_id.eq.$id")
        if (contacts.isNotEmpty()) {
            // Without contacts, only the company_id condition is sent.
            add("requester_contact_id.in.(${contacts.joinToString(",") { it.id }})")
        }
    }
    // Capped at the 50 tickets with the latest activity; a failed query gives an empty list.
    val tickets = runCatching {
        SupportService.rows(
            Db.from("support_tickets")
                .select("id, subject, stage, priority, source, created_at, last_activity_at, requester:contacts(id, name, image_url, email), company:companies(id, name, logo_url, domain)")
                .or(ticketFilters.joinToString(","))
                .order("last_activity_at", false)
                .limit(50)
        ).map { TicketRecord.from(it) }
    }.getOrDefault(emptyList())

    // Ids of rows that belong to the parent company.
    val inherited = company.parentCompanyId
    // With no parent, both inherited sets are empty; invoices get no inherited set.
    return CustomerDetailData(
        company = company,
        parentCompany = parentCompany,
        subscriptions = subscriptions,
        payments = payments,
        invoices = invoices,
        contacts = contacts,
        documents = documents,
        tickets = tickets,
        inheritedSubscriptionIds = subscriptions
            .filter { inherited != null && it.companyId == inherited }
            .map { it.id }
            .toSet(),
        inheritedPaymentIds = payments
            .filter { inherited != null && it.companyId == inherited }
            .map { it.id }
            .toSet()
    )
}
