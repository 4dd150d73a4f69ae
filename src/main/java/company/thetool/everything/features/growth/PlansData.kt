package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

/** Plans and templates together with the lookup maps (companies, deal to
 *  company, tokens, task counts) used to render each plan card. */
internal class PlansData(
    val plans: List<SJ>,
    val templates: List<SJ>,
    val companies: Map<String, SJ>,
    val dealCompany: Map<String, String>,
    val tokens: Map<String, String>,
    val taskCounts: Map<String, Pair<Int, Int>>,
    val templateCounts: Map<String, Pair<Int, Int>>,
) {
    /**
     * company_id takes precedence. The deal's company is used when company_id is absent or not
     * found in companies, and the result is null when neither resolves.
     */
    fun company(p: SJ): SJ? = p.get("company_id").text?.let { cid ->
        companies[cid]
    } ?: p.get("deal_id").text?.let { did ->
        dealCompany[did]?.let { companies[it] }
    }
}
