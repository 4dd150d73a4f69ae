package company.thetool.everything.features.calls

import android.net.Uri
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.bool
import company.thetool.everything.data.getStringValue
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Call-history filters for the contact list, resolved server-side into the
 * set of matching person ids.
 */
data class CallHistoryFilter(
    /** Last-call disposition, any of these. Empty = off. */
    val lastDispositions: Set<String> = emptySet(),
    val timesCalled: TimesCalled = TimesCalled.Any,
    /** Not called in the last N days; null = off. */
    val notCalledDays: Int? = null,
    val neverConnected: Boolean = false,
    /** Ever had a call with any of these dispositions. Empty = off. */
    val everHad: Set<String> = emptySet(),
    /** Never had a call with any of these dispositions. Empty = off. */
    val neverHad: Set<String> = emptySet(),
) {
    enum class TimesCalled(val label: String, val op: String?, val value: String?) {
        /**
         * Any has no op, so webFilters adds no call-count criterion for it.
         */
        Any("Any", null, null),
        Never("Never called", "lt", "|1"),
        Once("Called once", "eq", "1|1"),
        TwoPlus("Called 2+ times", "gte", "2|"),
        ThreePlus("Called 3+ times", "gte", "3|"),
        FivePlus("Called 5+ times", "gte", "5|"),
    }

    /**
     * True only when every field still holds its default.
     */
    val isEmpty: Boolean
        get() = this == CallHistoryFilter()

    /**
     * The criteria in the web list's filter shape. Empty when no filter is set.
     */
    fun webFilters(today: LocalDate = LocalDate.now()): List<Map<String, String>> {
        val out = mutableListOf<Map<String, String>>()
        if (lastDispositions.isNotEmpty()) {
            // Sorted so the same set always produces the same value string.
            out.add("call_history.last_disposition", "is_any_of", lastDispositions.sorted().joinToString(","))
        }
        timesCalled.op?.let { op ->
            timesCalled.value?.let { out.add("call_history.call_count", op, it) }
        }
        // For notCalledDays = 7, this sends "|" followed by today minus 7 days in ISO yyyy-MM-dd
        // form.
        notCalledDays?.let { days ->
            out.add(
                "call_history.last_called_at",
                "before",
                "|" + today.minusDays(days.toLong()).format(DateTimeFormatter.ISO_LOCAL_DATE),
            )
        }
        if (neverConnected) {
            out.add("call_history.connected_count", "lt", "|1")
        }
        if (everHad.isNotEmpty()) {
            out.add("calls.disposition", "is_any_of", everHad.sorted().joinToString(","))
        }
        if (neverHad.isNotEmpty()) {
            out.add("calls.disposition", "is_none_of", neverHad.sorted().joinToString(","))
        }
        return out
    }

    /**
     * Returns the result of List.add; callers ignore it.
     */
    private fun MutableList<Map<String, String>>.add(field: String, operator: String, value: String): Boolean =
        add(mapOf("field" to "rel:$field", "operator" to operator, "value" to value))

    /** Resolves the filter server-side into matching person ids; null when no filter is set. */
    suspend fun resolve(): CallHistoryMatch? {
        val filters = webFilters()
        if (filters.isEmpty()) return null
        val raw = AppJson.encodeAny(filters).toString()
        // Network or parse failures, and cancellation, propagate to the caller.
        val json = runCatching {
            Api.getJson("/api/records/relational-ids?resource=person&filters=" + Uri.encode(raw), auth = true)
        }.getOrThrow()
        // An unapplied lookup yields an empty, non-excluding match.
        if (json == null || json.bool("applied") != true) return CallHistoryMatch(emptySet(), false)
        // A missing ids array gives an empty set; entries that are not strings are dropped.
        val ids = ((json as? JsonObject)?.get("ids") as? JsonArray)
            ?.mapNotNull { it.getStringValue() }
            ?.toSet()
            ?: emptySet()
        return CallHistoryMatch(ids = ids, exclude = json.bool("exclude") == true)
    }

    companion object {
        val dayChoices = listOf(1, 3, 7, 14, 30)
    }
}
