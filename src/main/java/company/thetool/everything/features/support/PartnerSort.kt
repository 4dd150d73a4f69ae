/*
 * Sort keys for the partner list, each carrying the text shown for it.
 */
package company.thetool.everything.features.support

internal enum class PartnerSort(val label: String) {
    Revenue("Revenue"), Partner("Partner"), Intros("Intros"),
    Signups("Signups"), Accounts("Accounts"), Deals("Deals"), Commission("Commission")
}
