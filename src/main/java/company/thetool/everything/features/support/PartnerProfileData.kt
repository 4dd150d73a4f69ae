/*
 * Parses a whole partner profile from one SJ object. The partner, operators, intros, deals and
 * assigned accounts are passed to their own from functions, while referrals and KPIs are built
 * inline. Any missing count or metric defaults to zero.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class PartnerProfileData(
    val partner: PartnerInfo,
    val operators: List<PartnerOperator>,
    val teamSize: Int,
    val intros: List<PartnerIntro>,
    val deals: List<PartnerDeal>,
    val assignedAccounts: List<PartnerAccount>,
    val referrals: PartnerReferrals,
    val kpis: PartnerKpis,
) {
    companion object {
        fun from(j: SJ): PartnerProfileData {
            // The referrals and kpis sub-objects are looked up once here and reused for every
            // nested field below.
            val ref = j["referrals"]
            val k = j["kpis"]
            // Each list is mapped element by element from array. Each recent signup becomes an
            // (email, at) pair in that order. The KPIs are passed by position, in the order
            // intros, active_deals, won_deals, revenue, won_revenue, commission.
            return PartnerProfileData(
                partner = PartnerInfo.from(j["partner"]),
                operators = j["operators"].array.map { PartnerOperator.from(it) },
                teamSize = j["team_size"].int ?: 0,
                intros = j["intros"].array.map { PartnerIntro.from(it) },
                deals = j["deals"].array.map { PartnerDeal.from(it) },
                assignedAccounts = j["assigned_accounts"].array.map { PartnerAccount.from(it) },
                referrals = PartnerReferrals(
                    clicks = ref["clicks"].int ?: 0,
                    signups = ref["signups"].int ?: 0,
                    recentSignups = ref["recent_signups"].array.map { it["email"].text to it["at"].text },
                ),
                kpis = PartnerKpis(
                    k["intros"].double ?: 0.0,
                    k["active_deals"].double ?: 0.0,
                    k["won_deals"].double ?: 0.0,
                    k["revenue"].double ?: 0.0,
                    k["won_revenue"].double ?: 0.0,
                    k["commission"].double ?: 0.0,
                ),
            )
        }
    }
}
