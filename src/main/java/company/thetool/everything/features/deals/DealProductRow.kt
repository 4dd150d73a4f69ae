package company.thetool.everything.features.deals

/** A product row attached to a deal. */
data class DealProductRow(
    val id: String,
    val name: String,
    val price: Double,
    val currency: String,
    val imageUrl: String?,
    val sku: String?,
    val billingInterval: String?,
)
