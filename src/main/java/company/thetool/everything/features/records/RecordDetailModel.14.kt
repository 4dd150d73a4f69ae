/*
 * Keeps the JSON record shown on a detail screen in Compose state and sends changes through
 * RecordsService, replacing the held object with what the service returns. Call load first: the
 * methods that read `record` return empty lists or null, or do nothing, while it is null. Option
 * editing rewrites the option array inside the record. Remove and reorder change the list before
 * the service call and restore the old list when it throws, while create and update apply only
 * what the service returns. Cancellation exceptions are always rethrown, and other failures become
 * a toast, false or null.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Record detail state holder.
 */
class RecordDetailModel(private val entity: RecordEntity, private val svc: RecordsService) : RecordOptionEditor {

    /**
     * Compose mutable state, so the UI recomposes whenever any method replaces the record through
     * the `record` setter.
     */
    private var _record by mutableStateOf<JsonObject?>(null)
    var record: JsonObject?
        get() = _record
        set(v) { _record = v }

    private val switchFields = setOf(
        "pipeline", "status", "relationship", "current_company",
        "email_type", "linkedin_type", "phone_type", "department"
    )

    suspend fun load(id: String) {
        record = svc.getDetail(entity, id)
    }

    /**
     * When the service returns null, the record stays unchanged and no dates are stamped. For
     * "status", the direction is worked out from the updated record against the entity's status
     * list. A null stamp result keeps the setField result.
     */
    suspend fun setField(key: String, value: Any?) {
        val result = svc.setField(entity, id = id(record), key = key, current = record, key_ = key, value = value) ?: return
        record = result
        if (key == "status") {
            val options = statusValues(entity)
            val dir = result.movementDirectionForStatus(options)
            val stamped = svc.stampStatusDates(entity, id(result), result, dir)
            if (stamped != null) record = stamped
        }
    }

    /**
     * Any failure other than cancellation becomes false. Cancellation is rethrown so the calling
     * coroutine still stops.
     */
    suspend fun deleteRecord(): Boolean {
        return runCatching {
            svc.deleteRecord(entity, id(record))
        }.getOrElse {
            if (it is CancellationException) throw it
            false
        }
    }

    // 1. Status Movement
    fun statusValues(entity: RecordEntity): List<String> = svc.statusValues(entity)

    // 4. Research
    companion object {
        // After trimming, this matches one or two ASCII letters with an optional trailing dot:
        // "J." and "Jo" match, while "Joe" and "J.D." do not.
        fun looksLikeInitial(value: String): Boolean {
            return Regex("^[A-Za-z]{1,2}\\.?$").matches(value.trim())
        }

        // A surname is proposed only when the previous value is blank or an initial. For example,
        // with name "Ada Mae Lee," and previous "L.", the comma is stripped to give "Lee", and
        // "lee" starts with "l", so "Lee" is returned. A previous value of "K." gives null.
        fun surnameFromFullName(name: String?, previous: String?): String? {
            val l = (previous ?: "").trim()
            if (!(l.isEmpty() || looksLikeInitial(l))) return null
            val parts = (name ?: "").split(' ').filter { it.isNotEmpty() }
            // Single-word or empty names give null.
            if (parts.size < 2) return null
            val lastName = parts.last().trim { !it.isLetterOrDigit() }
            if (lastName.isEmpty() || looksLikeInitial(lastName)) return null

            val prevNoDots = l.replace(".", "")
            if (prevNoDots.isNotEmpty() && !lastName.lowercase().startsWith(prevNoDots.lowercase())) return null
            return lastName
        }

        // Without any of the four LinkedIn identity fields a record is never stale, and with one
        // but no linkedin_updated_at it always is. A person without a non-licdn image_url goes
        // stale after 3600 seconds, and otherwise the limit is 604800 seconds. For example, a
        // person stamped 7200 seconds ago with a licdn image is stale.
        fun isStale(r: JsonObject, person: Boolean): Boolean {
            val hasIdentity = listOf("linkedin_url", "linkedin_urn", "linkedin_id", "sales_navigator_urn").any { text(r, it) != null }
            if (!hasIdentity) return false
            val stamped = dateOf(r, "linkedin_updated_at") ?: return true
            val ageSeconds = (System.currentTimeMillis() - stamped.toEpochMilli()) / 1000

            if (person) {
                val hasImage = text(r, "image_url") != null && !text(r, "image_url")!!.contains(".licdn.com")
                if (ageSeconds > 3600 && !hasImage) return true
            }
            return ageSeconds > 604800
        }
    }

    data class ResearchChecks(
        val anyAttempt: Boolean,
        val anyLinkedin: Boolean,
        val anyActivity: Boolean,
        val anyPeople: Boolean,
        val anyDocuments: Boolean,
        val researchStale: Boolean
    )

    /**
     * The order of the branches matters: staleness matters only when both LinkedIn and documents
     * are present, and the activity and people flags are never read. An attempt with only
     * documents gives "Partly Researched", and one with neither gives "Low Coverage".
     */
    fun researchSummary(researchChecks: ResearchChecks): String {
        return when {
            !researchChecks.anyAttempt -> "Not Researched"
            researchChecks.anyLinkedin && researchChecks.anyDocuments && researchChecks.researchStale -> "To be Updated"
            researchChecks.anyLinkedin && researchChecks.anyDocuments -> "Full Research"
            researchChecks.anyLinkedin || researchChecks.anyDocuments -> "Partly Researched"
            else -> "Low Coverage"
        }
    }

    data class ResearchStats(
        val records: Int,
        val full: Int,
        val partial: Int,
        val `low`: Int,
        val not: Int,
        val stale: Int,
        val linkedin: Int,
        val docs: Int,
        val activity: Int,
        val people: Int
    )

    /**
     * finish removes every entry that shares the button's id, so duplicate entries clear together.
     */
    var _inFlight = mutableListOf<RemoteSearchButton>()

    fun finish(button: RemoteSearchButton) {
        _inFlight.removeAll { it.id == button.id }
    }

    fun canSkip(button: RemoteSearchButton): Boolean {
        return heroFlags(button.category).anyOfFalse()
    }

    /**
     * Gives one presence flag per category: image_url for people and logo_url for companies and
     * accounts. Other categories, or a null record, give an empty list.
     */
    fun heroFlags(category: RemoteSearchButton.Category): List<Boolean> {
        val r = record ?: return emptyList()
        return when (category) {
            RemoteSearchButton.Category.PERSON -> listOf(text(r, "image_url") != null)
            RemoteSearchButton.Category.COMPANY -> listOf(text(r, "logo_url") != null)
            RemoteSearchButton.Category.ACCOUNT -> listOf(text(r, "logo_url") != null)
            else -> emptyList()
        }
    }

    /**
     * A non-empty message keeps the service's own tone. Otherwise a written primary or alternate
     * flag field gives "success", only completeness fields give "warning", and none give "info".
     */
    fun toastTone(button: RemoteSearchButton, result: SearchOutcome.Success): String {
        if (result.message.isNotEmpty()) return result.tone
        val category = button.category
        val hasAll = result.wrote.any { category.flags.contains(it) || category.altFlags.contains(it) }
        if (hasAll) return "success"
        val hasAny = result.wrote.any { category.flags.contains(it) || category.altFlags.contains(it) || category.completenessFlags.contains(it) }
        if (hasAny) return "warning"
        return "info"
    }

    /**
     * The date filter's scheme plus "_status", e.g. scheme "deal" gives "deal_status".
     */
    fun statusColumn(entity: RecordEntity): String {
        val df = dateFilter(entity)
        return "${df.scheme}_status"
    }

    fun movementDirection(): MovementDirection? {
        return record?.movementDirectionForStatus(statusValues(entity))
    }

    // 6. Companies / Accounts
    private val companyShortForms = listOf("Group", "Inc.", "Ltd.", "LLC.", "N.G.O.", "Gesellschaft", "gGmbH", "S.A.")

    /**
     * Each legal-form token is removed wherever it appears as a substring, then doubled spaces
     * collapse and the result is trimmed. "Acme Group Inc." becomes "Acme". The result is null
     * when nothing changed or nothing is left, so "Group" gives null.
     */
    fun shortName(name: String): String? {
        var properties = name
        for (f in companyShortForms) {
            properties = properties.replace(f, "")
        }
        while (properties.contains("  ")) {
            properties = properties.replace("  ", " ")
        }
        properties = properties.trim()
        return if (properties.isNotEmpty() && properties != name) properties else null
    }

    fun url(prefix: String, pr: String): String {
        val sanitized = pr
            .replace("https://", "")
            .replace("http://", "")
            .replace("www.", "")
            .split("/").first()
        return "$prefix$sanitized"
    }

    /**
     * Hyphens count as dots, and the last segment is lowercased: "shop-example.COM" gives "com".
     */
    fun tldOfUrl(urlStr: String): String? {
        return runCatching {
            urlStr.replace(Regex("-"), ".").split(".").last().lowercase()
        }.getOrNull()
    }

    // 7. People
    fun sortByOrder(values: List<String>, lists: List<List<String>>): List<String> {
        // Counts how often each value occurs across all the lists.
        val byCount = lists.flatMap { it }.asSequence().fold(mutableMapOf<String, Int>()) { acc, v ->
            acc[v] = (acc[v] ?: 0) + 1
            acc
        }
        // Values that occur more often come first. sortedWith is stable, so ties keep their input
        // order. With counts a=1 and b=3, the list [a, b] becomes [b, a].
        return values.sortedWith { a, b ->
            val cmp = (byCount[b] ?: 0) - (byCount[a] ?: 0)
            cmp.coerceAtMost(1).coerceAtLeast(-1)
        }
    }

    // Options
    fun options(kind: RecordOptionKind): List<RecordOption> {
        // Reads the array at the kind's listPath and drops items whose value is missing or empty.
        val path = kind.listPath
        return record?.arr(path)?.mapNotNull { item ->
            val value = item.strOf("value")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            RecordOption(value, item.strOf("label"), item.strOf("color"), item.strOf("id"))
        } ?: emptyList()
    }

    /**
     * Rebuilds the whole array. "id" is written only for options with an editableId, and a null
     * record stays null.
     */
    private fun setOptions(kind: RecordOptionKind, list: List<RecordOption>) {
        record = record?.with(kind.listPath to buildJsonArray {
            list.forEach { o ->
                add(buildJsonObject {
                    put("value", o.value)
                    put("label", o.label)
                    put("color", o.color)
                    if (o.editableId != null) put("id", o.editableId)
                })
            }
        })
    }

    /**
     * A null color falls back to the kind's default. The returned option is appended to the local
     * list, and its value is returned, or null after an error toast.
     */
    override suspend fun create(kind: RecordOptionKind, label: String, color: String?): String? =
        try {
            val o = svc.createOption(kind, entity, label, color ?: kind.defaultColor)
            if (o != null) setOptions(kind, options(kind) + o)
            o?.value
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to create ${kind.noun}")
            null
        }

    override suspend fun rename(kind: RecordOptionKind, value: String, label: String) =
        updateOption(kind, value, mapOf("label" to label))

    override suspend fun recolor(kind: RecordOptionKind, value: String, color: String) =
        updateOption(kind, value, mapOf("color" to color))

    /**
     * Only options with an editableId can be updated. An unknown value or a missing id returns
     * quietly. The updated option replaces the old one at the same index, so the order is kept.
     */
    private suspend fun updateOption(kind: RecordOptionKind, value: String, changes: Map<String, Any?>) {
        val all = options(kind)
        val idx = all.indexOfFirst { it.value == value }
        val current = all.getOrNull(idx)
        val optId = current?.editableId ?: return
        try {
            val updated = svc.updateOption(kind, entity, optId, changes) ?: return
            val newList = all.toMutableList()
            newList[idx] = updated
            setOptions(kind, newList)

            // Keep the record's department in step when the department it references changed its value.
            if (kind == RecordOptionKind.Department && updated.value != value) {
                record?.let { r ->
                    val dept = text(r, "department")
                    /**
                     * Matching ignores case, so a department of "sales" follows a renamed "Sales".
                     */
                    if (dept?.equals(value, ignoreCase = true) == true) {
                        record = record?.with("department" to updated.value)
                    }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to update ${kind.noun}")
        }
    }

    /**
     * An unknown value or an option without an editableId is ignored, and the service is not
     * called.
     */
    override suspend fun remove(kind: RecordOptionKind, value: String) {
        val all = options(kind)
        val current = all.firstOrNull { it.value == value }
        val optId = current?.editableId ?: return
        // Optimistic remove, rolled back on failure
        setOptions(kind, all.filter { it.value != value })
        try {
            svc.deleteOption(kind, entity, optId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setOptions(kind, all)
            Toasts.error("Failed to delete ${kind.noun}")
        }
    }

    /**
     * Listed values come first in the given order, and values that are not known are skipped.
     * Unlisted options keep their old relative order at the end: [a, b, c] with values [c, x]
     * gives [c, a, b].
     */
    override suspend fun reorder(kind: RecordOptionKind, values: List<String>) {
        val all = options(kind)
        val ordered = values.mapNotNull { v -> all.firstOrNull { it.value == v } }
        val remaining = all.filter { !values.contains(it.value) }
        val newOrder = ordered + remaining
        setOptions(kind, newOrder)

        val ids = newOrder.mapNotNull { it.editableId }
        // With no editable ids the new local order stays and the service is not called.
        if (ids.isEmpty()) return
        try {
            svc.reorderOptions(kind, entity, ids)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setOptions(kind, all)
            Toasts.error("Failed to reorder")
        }
    }
}
