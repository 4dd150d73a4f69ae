/*
 * Builds a ticket category from a JSON object, with color defaulting to gray.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A ticket category with an optional SLA in hours. */
data class TicketCategory(val id: String, val name: String, val color: String, val slaHours: Double?) {
    /**
     * Appends the trimmed SLA hours as "· Nh" when set, else just the name.
     */
    val optionLabel get() = slaHours?.let { "$name · ${SupportFormat.trimmed(it)}h" } ?: name

    companion object {
        fun from(j: SJ) = TicketCategory(
            id = j["id"].idOr(), name = j["name"].str, color = j["color"].text ?: "gray",
            slaHours = j["sla_hours"].double,
        )
    }
}
