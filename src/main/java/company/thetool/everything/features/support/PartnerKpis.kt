/*
 * Six partner totals as doubles; PartnerProfileData.from fills missing ones with 0.0.
 */
package company.thetool.everything.features.support

data class PartnerKpis(
    val intros: Double,
    val activeDeals: Double,
    val wonDeals: Double,
    val revenue: Double,
    val wonRevenue: Double,
    val commission: Double,
)
