package company.thetool.everything.features.brief

/** A referenced deal — a name plus its optional stage. */
data class RefDeal(val id: String, val name: String, val stage: String?)
