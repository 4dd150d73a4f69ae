package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import company.thetool.everything.features.sequences.SeqService
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.cancellation.CancellationException

// The LinkedIn engagement sequences of the social page: rows of the sequences table.

/** Loads the engagement sequences, newest first, into [rows]; a failure keeps what is shown. */
internal suspend fun loadSequences(rows: MutableState<List<JsonObject>>) {
    try {
        val json = Db.from("sequences").select("*").eq("kind", "linkedin_engagement")
            .order("created_at", ascending = false).execute().json
        rows.value = (json as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Toasts.error("Couldn't load sequences")
    }
}

/** Copies a sequence; the copy's id, or null when no copy was made. */
internal suspend fun duplicate(id: String): String? = try {
    SeqService.clone(id).takeIf { it.isNotEmpty() }
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    Toasts.error("Failed to duplicate")
    null
}

/** Sets the status of the row with a given id in the live rows. */
internal class UpdateRows(private val rows: MutableState<List<JsonObject>>) : (String, String) -> Unit {
    override fun invoke(id: String, status: String) {
        rows.value = rows.value.map { if (it.str("id") == id) JsonObject(it + ("status" to JsonPrimitive(status))) else it }
    }
}

/** Saves a sequence's new status, then shows it in the list. */
internal suspend fun setSeqStatus(id: String, status: String, update: (String, String) -> Unit) {
    try {
        SeqService.patch(id, mapOf("status" to status))
        update(id, status)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Toasts.error("Couldn't update the sequence")
    }
}
