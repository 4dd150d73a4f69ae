/*
 * Builds a TicketStage from an SJ object by reading each field under its snake_case key.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

// A ticket stage, parsed from its JSON form.
data class TicketStage(
    val id: String,
    val value: String,
    val label: String,
    val color: String,
    val sortOrder: Double,
    val isTerminal: Boolean
) {
    companion object {
        /**
         * A null label reuses the value string, and a null color, sort_order or is_terminal
         * becomes "gray", 0.0 or false.
         */
        fun from(j: SJ) = TicketStage(
            idOr(j["id"]),
            j["value"].str,
            j["label"].text ?: j["value"].str,
            j["color"].text ?: "gray",
            j["sort_order"].double ?: 0.0,
            j["is_terminal"].bool ?: false
        )
    }
}
