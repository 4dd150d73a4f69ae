package company.thetool.everything.features.support

/** The resolved SLA display: chip [label], [color], and countdown [hint]. */
data class TicketSlaView(val label: String, val color: String, val hint: String?)
