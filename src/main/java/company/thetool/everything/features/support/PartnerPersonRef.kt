/*
 * Builds a person reference from an SJ value, or returns no reference when that value is not an
 * object.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class PartnerPersonRef(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val jobTitle: String?,
    val email: String?,
) {
    companion object {
        /**
         * Any non-object value gives null. For an object, the arguments are passed by position, so
         * the read order id, name, image_url, job_title, email must match the constructor.
         */
        fun from(j: SJ): PartnerPersonRef? =
            if (!j.isObject) null
            else PartnerPersonRef(
                j["id"].idOr(),
                j["name"].str,
                j["image_url"].text,
                j["job_title"].text,
                j["email"].text,
            )
    }
}
