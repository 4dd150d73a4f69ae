/*
 * Holds the contact, company and product choices for a deal, all built from the option arrays of
 * one JSON object.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.rows
import kotlinx.serialization.json.JsonObject

data class DealOptions(
    val contacts: List<JsonObject>,
    val companies: List<JsonObject>,
    val products: List<DealProductOption>,
) {
    companion object {
        /**
         * Reads the contactOptions, companyOptions and productOptions arrays through rows, and
         * converts each product row with DealProductOption.of.
         */
        fun of(o: JsonObject): DealOptions = DealOptions(
            contacts = o.rows("contactOptions"),
            companies = o.rows("companyOptions"),
            products = o.rows("productOptions").map(DealProductOption::of),
        )
    }
}
