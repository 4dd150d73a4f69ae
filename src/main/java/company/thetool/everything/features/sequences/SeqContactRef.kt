/*
 * Builds a contact snapshot from a J JSON wrapper. The snapshot keeps the whole wrapper in raw
 * next to the extracted fields, and the contact's company becomes a nested SeqCompanyRef.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J

import kotlinx.serialization.json.JsonArray

/** Embedded contact with its company subset. */
data class SeqContactRef(
    val id: String?, val name: String?, val email: String?, val imageUrl: String?,
    val jobTitle: String?, val headline: String?, val company: SeqCompanyRef?,
    val raw: J = J.Null,
) {
    companion object {
        /**
         * Returns null for a null input rather than an empty reference.
         */
        fun of(j: J): SeqContactRef? {
            if (j.isNull) return null
            var c = j["company"]
            // An embedded company may come as an array, and then only its first element is used.
            if (c.raw is JsonArray) c = c[0]
            return SeqContactRef(
                j["id"].text, j["name"].text, j["email"].text, j["image_url"].text,
                j["job_title"].text, j["headline"].text,
                if (c.isNull) null else SeqCompanyRef(
                    c["id"].text, c["name"].text, c["domain"].text, c["industry"].text, c["logo_url"].text),
                j,
            )
        }
    }
}
