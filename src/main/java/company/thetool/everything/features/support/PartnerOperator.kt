/*
 * Builds one operator entry from an SJ object by reading its snake_case keys. Missing intros or
 * deals counts fall back to 0.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class PartnerOperator(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val jobTitle: String?,
    val intros: Int,
    val deals: Int,
) {
    companion object {
        /**
         * The name is read with str, and the optional fields are read with text, so only imageUrl
         * and jobTitle can be null.
         */
        fun from(j: SJ) = PartnerOperator(
            id = j["id"].idOr(),
            name = j["name"].str,
            imageUrl = j["image_url"].text,
            jobTitle = j["job_title"].text,
            intros = j["intros"].int ?: 0,
            deals = j["deals"].int ?: 0,
        )
    }
}
