/*
 * Groups customer summaries, payment and subscription points, product names and product images
 * into one value.
 */
package company.thetool.everything.features.support

data class CustomerListData(
    val customers: List<CustomerSummary>,
    val payments: List<CustomerPaymentPoint>,
    val subscriptions: List<CustomerSubscriptionPoint>,
    val products: List<String>,
    val productImages: Map<String, String>,
)
