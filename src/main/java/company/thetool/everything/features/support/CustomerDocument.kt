/*
 * Holds one customer document record and builds it from an SJ value, reading the id through idOr
 * and taking title, status and created_at as nullable text.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A document record for one customer. */
data class CustomerDocument(
    val id: String,
    val title: String?,
    val status: String?,
    val createdAt: String?,
) {
    companion object {
        /**
         * The created_at key fills createdAt; any field absent from the value is expected to come
         * back null.
         */
        fun from(j: SJ) = CustomerDocument(
            id = idOr(j["id"]), title = j["title"].text,
            status = j["status"].text, createdAt = j["created_at"].text,
        )
    }
}
