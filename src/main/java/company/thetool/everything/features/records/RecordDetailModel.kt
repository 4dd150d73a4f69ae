package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.features.search.RecentHistory
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

class RecordDetailModel(
    private val entity: RecordEntity,
    val id: String,
    private val svc: RecordsService,
) : RecordOptionEditor {
    suspend fun load() {
        // Clears an earlier error so a retry starts clean.
        failure = null
        val row = try {
            svc.row(Db.from(entity.table).select("*").eq("id", id))
        } catch (e: Exception) {
            // Cancellation propagates so a cancelled load is not shown as a failure.
            if (e is CancellationException) throw e
            failure = e.message ?: "Something went wrong."
            return
        }
        if (row == null) {
            // The record may have been merged into another one.
            val redirect = mergedInto()
            if (redirect != null) redirectId = redirect else missing = true
            return
        }
        record = row
        if (entity == RecordEntity.Person) {
            RecentHistory.record(
                RecentHistory.Visit(
                    "contact", row.id, text(row, "name") ?: "",
                    text(row, "job_title"), text(row, "image_url"),
                )
            )
            loadPerson()
            return
        }
        RecentHistory.record(
            RecentHistory.Visit(
                "company", row.id, text(row, "name") ?: "",
                text(row, "industry"), text(row, "logo_url"), text(row, "domain"),
            )
        )
        loadCompany()
    }

    /** Follows record merges (at most 5 hops) to the surviving id; null if this record was not merged. */
    private suspend fun mergedInto(): String? {
        var cur = id
        val seen = mutableSetOf(id)
        // A chain longer than five hops returns the fifth id, which may itself have been merged.
        repeat(5) {
            val next = try {
                svc.rows(
                    Db.from("record_merges").select("new_id")
                        .eq("entity_type", entity.customFieldEntity).eq("old_id", cur)
                ).firstOrNull()?.let { text(it, "new_id") }
            } catch (_: Throwable) { null } ?: return (if (cur != id) cur else null)
            // A merge cycle (e.g. A→B→A) ends the walk at the last new id instead of looping until
            // the hop limit.
            if (!seen.add(next)) return (if (cur != id) cur else null)
            cur = next
        }
        return if (cur != id) cur else null
    }

    /** Runs [block] and returns null if it fails; cancellation is rethrown. */
    private suspend fun <T> safe(block: suspend () -> T?): T? =
        try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }

    companion object
}
