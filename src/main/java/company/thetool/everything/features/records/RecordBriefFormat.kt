/*
 * Prepares stored record text for display as short bullets, finds record names inside each bullet,
 * and formats "last updated" stamps. bullets accepts a JSON object with a bullets array, a list of
 * marked lines, or plain prose, trying them in that order and capping the result at six. mentions
 * takes one bullet's text and refs plus candidate records and decides which spans become links.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Dates
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object RecordBriefFormat {
    data class Bullet(val text: String, val refs: Map<String, String>)

    /**
     * Blank or null input yields no bullets; every path caps the list at six.
     */
    fun bullets(stored: String?): List<Bullet> {
        val s = stored?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()

        if (s.startsWith("{")) {
            // Text that fails to parse falls through to the line and sentence handling below
            // instead of throwing.
            val obj = runCatching { AppJson.parse(s) as? JsonObject }.getOrNull()
            val arr = obj?.get("bullets") as? JsonArray
            if (arr != null) {
                val bs = arr.mapNotNull { el ->
                    val direct = asText(el)
                    if (direct != null) return@mapNotNull Bullet(direct, emptyMap())
                    val o = el as? JsonObject ?: return@mapNotNull null
                    val text = text(o, "text") ?: return@mapNotNull null
                    val refs = listOf("contactId", "companyId", "dealId", "documentId")
                        .mapNotNull { k ->
                            val v = (row(o, "refs")?.let { text(it, k) }) ?: text(o, k)
                            if (v != null) k to v else null
                        }
                        .toMap()
                    Bullet(text, refs)
                }
                // An array that yields no usable bullets falls back to treating the raw string as
                // text.
                if (bs.isNotEmpty()) return bs.take(6)
            }
        }

        val lines = s.split("\n").map { raw ->
            raw.replace(Regex("^\\s*(?:[-*•]|\\d+[.)])\\s*"), "").trim()
        }.filter { it.isNotEmpty() }
        if (lines.size > 1) return lines.take(6).map { Bullet(it, emptyMap()) }

        /**
         * "Hi there. Bye!" splits into "Hi there." and "Bye!"; text made only of .!? characters
         * matches nothing and is kept whole.
         */
        val sentences = Regex("[^.!?]+[.!?]*")
            .findAll(s)
            .map { it.value.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        return (if (sentences.isEmpty()) listOf(s) else sentences).take(6).map { Bullet(it, emptyMap()) }
    }

    // Finds non-overlapping name mentions (at most one per kind) and returns them in text order,
    // together with the linked records that were not mentioned.
    fun mentions(
        text: String,
        refs: Map<String, String>,
        records: List<JsonObject>,
    ): Pair<List<Pair<IntRange, JsonObject>>, List<JsonObject>> {
        val kindKeys = mapOf(
            "contact" to "contactId",
            "company" to "companyId",
            "deal" to "dealId",
            "document" to "documentId",
        )

        // A record counts as linked only when its kind maps to a ref key whose id equals the
        // record's id.
        val linked = records.filter { r ->
            val k = kindKeys[text(r, "kind")]
            k != null && refs[k] == r.id
        }
        val linkedKinds = linked.mapNotNull { text(it, "kind") }.toSet()
        // Records of an already linked kind are dropped, so a linked contact shadows every other
        // contact.
        val others = records.filter { r ->
            text(r, "kind") !in linkedKinds && linked.none { it.id == r.id }
        }

        val positioned = (linked + others).mapNotNull { r ->
            val name = text(r, "name")?.takeIf { it.length > 1 } ?: return@mapNotNull null
            val i = text.indexOf(name, ignoreCase = true)
            if (i >= 0) (i until i + name.length) to r else null
        }.sortedByDescending { (range, _) -> range.last - range.first }

        val chosen = mutableListOf<Pair<IntRange, JsonObject>>()
        val usedKinds = mutableSetOf<String>()
        for ((range, r) in positioned) {
            val kind = text(r, "kind").orEmpty()
            if (kind in usedKinds) continue
            // IntRange ends are inclusive, so spans 0..4 and 4..7 overlap.
            if (chosen.any { (o, _) -> range.first <= o.last && o.first <= range.last }) continue
            chosen.add(range to r)
            usedKinds.add(kind)
        }
        val usedIds = chosen.map { (_, r) -> r.id }.toSet()
        // Linked records not mentioned in the text are returned separately so they can still be
        // shown.
        return chosen.sortedBy { it.first.first } to linked.filter { it.id !in usedIds }
    }

    fun updated(date: Instant): String {
        val zoned = date.atZone(ZoneId.systemDefault())
        val timeStr = Dates.time(date)
        val now = LocalDate.now()
        return when {
            Dates.isToday(date) -> "today, $timeStr"
            Dates.isYesterday(date) -> "yesterday, $timeStr"
            else -> {
                // The year is printed only when it differs from the current year.
                val pattern = if (zoned.year == now.year) "d MMM" else "d MMM yyyy"
                val datePart = DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(zoned)
                "$datePart, $timeStr"
            }
        }
    }
}
