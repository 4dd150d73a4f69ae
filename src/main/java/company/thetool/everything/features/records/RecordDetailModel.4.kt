package company.thetool.everything.features.records

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RecordDetailModel(
    private val authRepository: AuthRepository,
    private val recordsRepository: RecordsRepository,
    private val schemaRepository: SchemaRepository,
    private val customerRepository: CustomerRepository,
    private val optionEditorProvider: RecordOptionEditor,
) : RecordOptionEditor by optionEditorProvider {
    val id: String

    /**
     * All requests start concurrently inside coroutineScope, so a failure in any one cancels the
     * rest and is rethrown, and fields assigned before that point keep their new values.
     */
    private suspend fun loadCompany(): Unit = coroutineScope {
        // Read once so the parent lookup and loadStripe use the same value, even if record changes
        // meanwhile.
        val parentCompanyId = record?.text("parent_company_id")
        val loadedContacts = async {
            customerRepository.fetchCustomerDomain(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "company",
                entityId = id,
            )
        }
        val contactTicketLinks = async {
            customerRepository.fetchCustomerCompanyContactTicketLinks(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "company",
                entityId = id,
            )
        }
        val companyEmailDomains = async {
            customerRepository.fetchCustomerCompanyEmailDomains(
                accessToken = authRepository.accessTokenOrNull(),
                companyId = id,
            )
        }
        val parentCompany = async {
            // With no parent id, no request is made and parent becomes null; it is also null when
            // no active company matches.
            parentCompanyId?.let { parentId ->
                customerRepository.fetchCustomerList(
                    accessToken = authRepository.accessTokenOrNull(),
                    domain = "company",
                    filters = listOf("id.eq.$parentId", "is_active.eq.true"),
                )?.firstOrNull()
            }
        }
        val childCompanies = async {
            customerRepository.fetchCustomerList(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "company",
                filters = listOf("parent_company_id.eq.$id", "is_active.eq.true"),
                orderColumn = "name",
            )
        }
        val contactRoles = async {
            customerRepository.fetchCustomerList(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "company_contact_role",
                filters = listOf("company_id.eq.$id", "is_actual.eq.true"),
                select = "*,contact:contact_id(full_name,email),role:company_role_id(label)",
            )
        }
        val companyMembers = async {
            customerRepository.fetchCustomerList(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "company_contact_member",
                filters = listOf("company_id.eq.$id"),
                select = "contact_id,is_active,contact:contact_id(full_name)",
            ).orEmpty()
        }
        val industryAndSize = async { loadIndustryAndSize() }
        contacts = loadedContacts.await().orEmpty()
        emailDomains = companyEmailDomains.await().orEmpty()
        parent = parentCompany.await()
        children = childCompanies.await().orEmpty()
        roles = contactRoles.await().orEmpty()
        // Already made non-null inside the async block.
        members = companyMembers.await()
        industryAndSize.await()

        // Depends on contacts being assigned above, so this second round of requests waits for the
        // whole first round.
        val contactIds = contacts.map { it.id }
        // Ticket links are awaited only here because document ids are needed just for this second
        // round.
        val documentIds = contactTicketLinks.await().orEmpty().mapNotNull { it.text("document_id") }
        val docs = async {
            customerRepository.fetchCustomerList(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "document",
                filters = listOf("id.in.(${documentIds.joinToString(",")})"),
            ).orEmpty()
        }
        // Tickets of the company itself or requested by one of its first 200 contacts.
        val ticketFilter = if (contactIds.isEmpty()) {
            "company_id.eq.$id"
        } else {
            "company_id.eq.$id,requester_contact_id.in.(${contactIds.take(200).joinToString(",")})"
        }
        val companyTickets = async {
            customerRepository.fetchCustomerList(
                accessToken = authRepository.accessTokenOrNull(),
                domain = "ticket",
                filters = listOf("or=($ticketFilter)"),
            )
        }
        // Started after the first round, so the Stripe and group loads overlap with the document
        // and ticket requests.
        val stripe = async { loadStripe(parentCompanyId) }
        val groups = async { loadGroups() }
        documents = docs.await()
        tickets = companyTickets.await().orEmpty()
        stripe.await()
        groups.await()
    }

}
