/*
 * A person on a deal: an id and name, plus optional contact details.
 */
package company.thetool.everything.features.deals

data class DealPerson(
    val id: String, val name: String, val email: String?,
    val imageUrl: String?, val jobTitle: String?, val companyName: String?,
)
