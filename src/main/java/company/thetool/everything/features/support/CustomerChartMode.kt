/*
 * Lists the customer chart modes, each with its display label and two derived flags.
 */
package company.thetool.everything.features.support

enum class CustomerChartMode(val label: String) {
    Mrr("MRR"), Arr("ARR"), Revenue("Cumulative Revenue"), Count("Cumulative Payments"),
    Customers("Customers"), Seats("Users"), Distribution("Revenue Saturation"), Churn("Churn Rate");

    /**
     * True for six modes and false only for Distribution and Churn.
     */
    val isDual: Boolean get() = this != Distribution && this != Churn
    /**
     * True only for Mrr, Arr and Revenue.
     */
    val isMoney: Boolean get() = this == Mrr || this == Arr || this == Revenue
}
