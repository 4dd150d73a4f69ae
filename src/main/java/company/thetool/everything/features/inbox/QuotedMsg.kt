package company.thetool.everything.features.inbox

/** The message being replied to, shown as a quote strip above the draft. */
data class QuotedMsg(val sender: String, val email: String?, val date: String, val body: String)
