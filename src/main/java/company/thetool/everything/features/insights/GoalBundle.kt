/*
 * Sorts goal attainments into co-measured groups by matching each metric key against a fixed list
 * of template specs, and sets unmatched attainments aside. group walks the input once and merges
 * attainments that share a spec, scope, scope id and source. It then orders each group's
 * attainments by its spec's metric list. sourceLabel supplies the group's display label, and value
 * formats a number by unit.
 */
package company.thetool.everything.features.insights

import java.util.Locale

/** Curated co-measured goal templates + display metadata. */
object GoalBundle {
    /**
     * List order matters: group takes the first spec whose metrics contain a key.
     */
    val specs: List<Spec> = listOf(
        Spec("outreach", "Outreach", "Top of funnel: adding, engaging, booking.", listOf("people_added", "companies_added", "meetings_booked")),
        Spec("selling", "Selling", "Pipeline → close → revenue.", listOf("deals_created", "deals_closed", "revenue")),
    )

    /** Canonical funnel position (lower = earlier). */
    val funnelOrder: Map<String, Double> = mapOf(
        "people_added" to 0.0, "companies_added" to 1.0, "people_contacted" to 2.0, "companies_contacted" to 3.0,
        "emails_sent" to 4.0, "calls_made" to 5.0, "linkedin_dms_sent" to 6.0, "linkedin_connection_requests_sent" to 6.1,
        "linkedin_posts_published" to 6.2, "linkedin_unique_posts_commented" to 6.3, "whatsapp_sent" to 7.0, "sms_sent" to 8.0,
        "meetings_booked" to 9.0, "pipeline_amount_created" to 0.0, "deals_created" to 1.0, "deals_closed" to 2.0,
        "revenue" to 3.0, "documents_signed" to 4.0, "reply_rate" to 0.0, "email_reply_rate" to 1.0,
        "linkedin_reply_rate" to 2.0, "whatsapp_reply_rate" to 3.0, "sms_reply_rate" to 4.0,
        "meeting_conversion_rate" to 5.0, "close_rate" to 6.0, "win_rate" to 7.0, "avg_deal_size" to 8.0,
    )

    data class Spec(val key: String, val title: String, val description: String, val metrics: List<String>)

    /** A scope+source+type co-measured group. */
    data class Group(val spec: Spec, val scope: String, val scopeId: String, val source: String?, val sourceLabel: String?, val attainments: List<J>) {
        // A null source leaves a trailing hyphen, e.g. "selling-team-7-".
        val id: String get() = "${spec.key}-$scope-$scopeId-${source ?: ""}"
    }

    /** Partition attainments into co-measured groups + standalone (not template-eligible). */
    fun group(attainments: List<J>): Pair<List<Group>, List<J>> {
        val order = mutableListOf<String>(); val map = linkedMapOf<String, Group>()
        val standalone = mutableListOf<J>()
        for (a in attainments) {
            val type = a["metric"]["key"].str
            // An attainment with no matching spec goes to standalone, and the loop moves on.
            val spec = specs.firstOrNull { type in it.metrics } ?: run { standalone += a; continue }
            val g = a["goal"]
            val source = g["filters"]["source"].text
            // A null source becomes empty, so all source-less attainments of one spec and scope
            // share a group.
            val key = "${spec.key}::${g["scope"].str}::${g["scope_id"].str}::${source ?: ""}"
            val cur = map.getOrPut(key) { Group(spec, g["scope"].str, g["scope_id"].str, source, null, emptyList()) }
            order += key
            // The label comes from the first attainment that has a source, and later attainments
            // keep it.
            map[key] = cur.copy(sourceLabel = cur.sourceLabel ?: if (source != null) sourceLabel(a) else null, attainments = cur.attainments + a)
        }
        // order has one key per attainment, so distinct keeps first-seen group order; revenue then
        // deals_created sorts to deals_created, revenue.
        return order.distinct().mapNotNull { k -> map[k]?.let { g -> g.copy(attainments = g.attainments.sortedBy { g.spec.metrics.indexOf(it["metric"]["key"].str) }) } } to standalone
    }

    /** Pull the "Source: …" label out of filters_label. */
    fun sourceLabel(a: J): String? {
        // "Team: A · Source: Web" yields "Web"; with no such part the result is null.
        val parts = a["filters_label"].str.split(" · ")
        return parts.firstOrNull { it.startsWith("Source: ") }?.removePrefix("Source: ")
    }

    /**
     * Percent keeps one decimal, so 42.06 shows "42.1%"; null or other units format as a count.
     */
    fun value(v: Double, unit: String?): String = when (unit) {
        "currency" -> InsightFormat.whole(v, "USD")
        "percent" -> String.format(Locale.US, "%.1f%%", v)
        else -> InsightFormat.count(v)
    }
}
