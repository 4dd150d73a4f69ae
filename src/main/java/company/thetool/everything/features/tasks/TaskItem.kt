/*
 * Models a task row read from a JSON object, with its joined contact, company, deal and owner rows
 * turned into nested objects. The companion's of builds an item from the row and supplies default
 * type and status values. Computed properties parse timestamps on each access, read values out of
 * the metadata object and derive display values such as the headline, source and linked-record
 * route. withOrder and withMeta leave the instance unchanged: each builds a new metadata map from
 * the old one and returns a copy that holds it.
 */
package company.thetool.everything.features.tasks

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Dates
import company.thetool.everything.features.records.asDouble
import company.thetool.everything.features.records.asString
import company.thetool.everything.features.records.raw
import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.text

import java.time.Instant

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A task row with its related contact / company / deal / owner joins expanded. */
data class TaskItem(
    val id: String,
    val taskType: String = "custom",
    val status: String = "not_started",
    val title: String? = null,
    val description: String? = null,
    val dueAt: String? = null,
    val completedAt: String? = null,
    val createdAt: String? = null,
    val contactId: String? = null,
    val companyId: String? = null,
    val dealId: String? = null,
    val ownerId: String? = null,
    val recurringRuleId: String? = null,
    val metadata: JsonObject? = null,
    val contact: TaskContact? = null,
    val company: TaskCompany? = null,
    val deal: TaskDeal? = null,
    val owner: TaskOwner? = null,
) {
    val info: TaskTypeInfo get() = TaskTypes.info(taskType)

    /**
     * Only the two statuses "complete" and "skipped" count as closed, so any other status string,
     * including an unknown one, counts as open.
     */
    val isClosed: Boolean get() = status == "complete" || status == "skipped"

    /**
     * These getters call Dates.parse on every access and cache nothing.
     */
    val due: Instant? get() = Dates.parse(dueAt)
    val created: Instant? get() = Dates.parse(createdAt)
    val completed: Instant? get() = Dates.parse(completedAt)

    /** Trimmed title, falling back to the type label when it is blank or duplicates it. */
    val headline: String
        get() {
            val t = title?.trim()
            // A title made only of spaces trims to empty and falls back to the label. A title of "
            // Call  " with label "Call" trims to "Call", which equals the label, so the label is
            // returned.
            if (!t.isNullOrEmpty() && t != info.label) return t
            return info.label
        }

    /** Best associated company: direct company link, else the contact's company. */
    val anyCompany: TaskCompanyRef?
        get() {
            // A direct company link wins even when the contact has its own company, and its fields
            // are copied into a TaskCompanyRef.
            company?.let { return TaskCompanyRef(it.id, it.name, it.domain, it.logoUrl) }
            return contact?.contactCompany
        }

    // ── metadata read-throughs ──────────────────────────────────────────
    private fun meta(key: String) = metadata?.get(key)
    private fun metaString(key: String) = meta(key).asString()

    val sequenceEnrollmentId: String? get() = metaString("sequence_enrollment_id")
    val gmailThreadDbId: String? get() = metaString("gmail_thread_db_id")
    val gmailThreadId: String? get() = metaString("gmail_thread_id")
    val presetMessage: String? get() = metaString("message")
    /**
     * If there is no brief object or rank can't be read as a number, Int.MAX_VALUE is used, so
     * unranked tasks get a value above any Int rank.
     */
    val briefRank: Double
        get() = ((meta("brief") as? JsonObject)?.get("rank")).asDouble() ?: Int.MAX_VALUE.toDouble()
    val manualOrder: Double? get() = meta("order").asDouble()

    /** Output entity recorded in the task's metadata. */
    val outputKind: TaskOutputKind? get() = metaString("output")?.let { TaskOutputKind.of(it) }
    /**
     * An empty output_id string is treated the same as a missing one.
     */
    val outputId: String? get() = metaString("output_id")?.takeIf { it.isNotEmpty() }

    /**
     * Return a copy with `metadata.order` set (or JSON null when [order] is null).
     */
    fun withOrder(order: Double?): TaskItem {
        val next = (metadata ?: JsonObject(emptyMap())).toMutableMap()
        // A null order stores an explicit JSON null instead of removing the key, so the order key
        // stays present in metadata.
        next["order"] = if (order == null) JsonNull else JsonPrimitive(order)
        return copy(metadata = JsonObject(next))
    }

    /**
     * Return a copy shallow-merging [values] into `metadata`.
     */
    fun withMeta(values: Map<String, Any?>): TaskItem {
        val next = (metadata ?: JsonObject(emptyMap())).toMutableMap()
        // Keys in values overwrite existing metadata keys, and a nested object is replaced whole
        // instead of being merged.
        for ((k, v) in values) next[k] = AppJson.encodeAny(v)
        return copy(metadata = JsonObject(next))
    }

    // ── derived display flags ───────────────────────────────────────────
    val source: String
        get() = when {
            // A recurring rule takes precedence, so a task with both a rule and a sequence
            // enrollment reports "recurring".
            recurringRuleId != null -> "recurring"
            sequenceEnrollmentId != null -> "sequence"
            else -> "one_off"
        }

    /** Web route for the linked record, null when none. */
    val entityPath: String?
        get() = contactId?.let { "/people/$it" }
            ?: companyId?.let { "/companies/$it" }
            ?: dealId?.let { "/deals/$it" }

    /** Raw metadata object, empty when absent. */
    val metadataMap: Map<String, Any?>
        get() = metadata ?: emptyMap()

    companion object {
        fun of(r: JsonObject): TaskItem? {
            // A row without a text id yields null instead of a TaskItem.
            val id = text(r, "id") ?: return null
            return TaskItem(
                id = id,
                taskType = text(r, "task_type") ?: "custom",
                status = text(r, "status") ?: "not_started",
                title = r.raw("title"),
                description = r.raw("description"),
                dueAt = text(r, "due_at"),
                completedAt = text(r, "completed_at"),
                createdAt = text(r, "created_at"),
                contactId = text(r, "contact_id"),
                companyId = text(r, "company_id"),
                dealId = text(r, "deal_id"),
                ownerId = text(r, "owner_id"),
                recurringRuleId = text(r, "recurring_rule_id"),
                metadata = r["metadata"] as? JsonObject,
                contact = row(r, "contact")?.let { TaskContact.of(it) },
                company = row(r, "company")?.let { TaskCompany.of(it) },
                deal = row(r, "deal")?.let {
                    // A deal join whose row has no id gives a null deal instead of a partial one.
                    text(it, "id")?.let { did -> TaskDeal(did, text(it, "name"), text(it, "stage")) }
                },
                owner = row(r, "owner")?.let { TaskOwner.of(it) },
            )
        }
    }
}
