/*
 * Holds an id, a name and an optional image URL.
 */
package company.thetool.everything.features.growth

data class ProspectCompanyPick(
    val id: String, val name: String, val imageUrl: String?,
)
