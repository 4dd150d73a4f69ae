/*
 * Parses the partners payload. The kpis object becomes PartnersKpis, with every missing total read
 * as 0.0. Each element of the partners array becomes a PartnerRow through PartnerRow.from, which
 * is mapped without filtering, so there is one row per element.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class PartnersData(val kpis: PartnersKpis, val partners: List<PartnerRow>) {
    companion object {
        fun from(j: SJ): PartnersData {
            val kpis = j["kpis"].let { k ->
                PartnersKpis(
                    partners = k["partners"].double ?: 0.0, intros = k["intros"].double ?: 0.0,
                    signups = k["signups"].double ?: 0.0, deals = k["deals"].double ?: 0.0,
                    wonRevenue = k["won_revenue"].double ?: 0.0, commission = k["commission"].double ?: 0.0,
                )
            }
            return PartnersData(kpis, j["partners"].array.map(PartnerRow::from))
        }
    }
}
