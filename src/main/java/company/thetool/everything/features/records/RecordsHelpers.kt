package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Cache
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject

/** One tab of a record page: its id (a built-in slug or "custom:<id>") and its title. */
data class RecordTab(val id: String, val title: String)

fun nilIfBlank(s: String?): String? = s.nilIfBlank()
fun intOf(o: JsonObject, key: String): Int? = o.intOf(key)

/** Shows [fallback] for a failed action; a cancellation is passed on, not shown. */
internal fun toastError(e: Throwable, fallback: String) {
    if (e is CancellationException) throw e
    Toasts.error(fallback)
}

/** Assigns the tag to the record, then reads the record's tags back into [assigned]. */
internal suspend fun applyTag(entityType: String, entityId: String, assigned: MutableState<List<JsonObject>>, tagId: String) {
    RecordsService.applyTag(entityType, listOf(entityId), tagId)
    RecordsService.tagsFor(entityType, listOf(entityId))[entityId]?.let { assigned.value = it }
}

/** Keeps the loaded rows under their detail key, so a detail page opened from the list has them at once. */
internal fun RecordListStore.prefetchRecordDetails() {
    rows.take(20).forEach { Cache.put("record.${entity.table}.${it.id}", it.toString()) }
}
