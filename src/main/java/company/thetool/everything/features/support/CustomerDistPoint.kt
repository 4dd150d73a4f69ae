package company.thetool.everything.features.support

/** One customer's point on the revenue distribution, with cumulative revenue and user shares. */
data class CustomerDistPoint(
    val companyId: String,
    val name: String,
    val revenue: Double,
    val users: Int,
    val cumulRevenuePct: Double = 0.0,
    val cumulUsersPct: Double = 0.0,
)
