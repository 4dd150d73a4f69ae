package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A structured per-ticket SLA flag with its label and color. */
data class TicketSlaStatus(val value: String, val label: String, val color: String) {
    companion object {
        /**
         * A missing label falls back to the raw value and a missing color to "gray".
         */
        fun from(j: SJ) = TicketSlaStatus(
            value = j["value"].str,
            label = j["label"].text ?: j["value"].str,
            color = j["color"].text ?: "gray",
        )
    }
}
