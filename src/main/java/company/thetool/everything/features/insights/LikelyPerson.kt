package company.thetool.everything.features.insights

/** A person suggested as a likely match, with the reason for it. */
data class LikelyPerson(val id: String, val name: String, val reason: String)
