/*
 * Headline partner totals, all held as Double, including counts such as intros.
 */
package company.thetool.everything.features.support

data class PartnersKpis(
    val partners: Double, val intros: Double, val signups: Double,
    val deals: Double, val wonRevenue: Double, val commission: Double,
)
