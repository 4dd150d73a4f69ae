package company.thetool.everything.features.inbox

/** A reaction badge (emoji + tally). */
data class InboxReaction(val emoji: String, val count: Int, val mine: Boolean)
