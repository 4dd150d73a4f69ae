/*
 * Holds one deal row as a data class and builds it from a JSON object keyed by snake_case column
 * names. The companion's `of` reads each key through the record helpers and substitutes the
 * constructor's defaults wherever a helper yields null, so a sparse object still decodes. A
 * missing id is the only case that produces no record. The `value` property regroups amount,
 * billing cycle and contract terms into a DealValue for callers.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.asText
import company.thetool.everything.features.records.dbl
import company.thetool.everything.features.records.flag
import company.thetool.everything.features.records.raw
import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.strs
import company.thetool.everything.features.records.text

import kotlinx.serialization.json.JsonObject

/** One `deals` row; lenient decode with defaults for missing fields. */
data class DealRecord(
    val id: String,
    val ownerId: String? = null,
    val pipelineId: String? = null,
    val name: String = "",
    val description: String? = null,
    val stage: String = "lead",
    val amount: Double? = null,
    val currency: String = "USD",
    val priority: String = "medium",
    val startDate: String? = null,
    val expectedCloseDate: String? = null,
    val closedAt: String? = null,
    val contractLength: Int? = null,
    val contractLengthUnit: String? = null,
    val autoRenewal: Boolean = false,
    val billingCycle: String = "annual",
    val userCount: Int? = null,
    val discountType: String = "none",
    val discountValue: Double = 0.0,
    val source: List<String>? = null,
    val referredBy: String? = null,
    val sortOrder: Double = 0.0,
    val createdAt: String = "",
    val updatedAt: String? = null,
    val notes: String? = null,
    val nextStep: String? = null,
    /** MEDDPICC dimension key → answer. */
    val meddpicc: Map<String, String>? = null,
    val brief: String? = null,
    val briefStatus: String? = null,
    val catchUp: String? = null,
    val catchUpStatus: String? = null,
    val valueFromProducts: Boolean = false,
    val lastActivityAt: String? = null,
    val lastActivityKind: String? = null,
) {
    /**
     * A custom getter, so a fresh DealValue is built from the current fields on every access
     * rather than stored.
     */
    val value get() = DealValue(amount, billingCycle, contractLength, contractLengthUnit)

    /**
     * Holds the JSON decoder; it is the only path in this file from raw rows to records.
     */
    companion object {
        // Returns null instead of throwing, so callers must handle rows that cannot form a deal.
        fun of(r: JsonObject): DealRecord? {
            // Without an id no record is built, even if every other field is present.
            val id = r.text("id") ?: return null
            // Contract length and user count are read as doubles and then truncated toward zero by
            // toInt, so 12.9 becomes 12. Source stays null unless the "source" key exists in the
            // object. For meddpicc, any entry whose value gives null from asText is dropped, and
            // meddpicc itself is null when row finds no object.
            return DealRecord(
                id = id,
                ownerId = r.text("owner_id"),
                pipelineId = r.text("pipeline_id"),
                name = r.raw("name") ?: "",
                description = r.text("description"),
                stage = r.text("stage") ?: "lead",
                amount = r.dbl("amount"),
                currency = r.text("currency") ?: "USD",
                priority = r.text("priority") ?: "medium",
                startDate = r.text("start_date"),
                expectedCloseDate = r.text("expected_close_date"),
                closedAt = r.text("closed_at"),
                contractLength = r.dbl("contract_length")?.toInt(),
                contractLengthUnit = r.text("contract_length_unit"),
                autoRenewal = r.flag("auto_renewal"),
                billingCycle = r.text("billing_cycle") ?: "annual",
                userCount = r.dbl("user_count")?.toInt(),
                discountType = r.text("discount_type") ?: "none",
                discountValue = r.dbl("discount_value") ?: 0.0,
                source = r.strs("source").takeIf { r.get("source") != null },
                referredBy = r.text("referred_by"),
                sortOrder = r.dbl("sort_order") ?: 0.0,
                createdAt = r.raw("created_at") ?: "",
                updatedAt = r.text("updated_at"),
                notes = r.text("notes"),
                nextStep = r.text("next_step"),
                meddpicc = r.row("meddpicc")?.mapNotNull { (k, v) -> v.asText()?.let { k to it } }?.toMap(),
                brief = r.text("brief"),
                briefStatus = r.text("brief_status"),
                catchUp = r.text("catch_up"),
                catchUpStatus = r.text("catch_up_status"),
                valueFromProducts = r.flag("value_from_products"),
                lastActivityAt = r.text("last_activity_at"),
                lastActivityKind = r.text("last_activity_kind"),
            )
        }
    }
}
