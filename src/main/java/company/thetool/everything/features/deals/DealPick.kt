package company.thetool.everything.features.deals

/** Id + display name (+ optional image and email). */
data class DealPick(val id: String, val name: String, val imageUrl: String?, val email: String? = null)
