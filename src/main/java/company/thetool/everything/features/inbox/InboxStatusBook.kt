package company.thetool.everything.features.inbox

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.obj
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.decodeFromJsonElement

/** The workspace's manual conversation statuses, shared by every picker and chip. */
object InboxStatusBook {
    private val book = MutableStateFlow<List<InboxStatus>>(emptyList())
    val statuses: StateFlow<List<InboxStatus>> = book

    suspend fun load() {
        runCatching { InboxService.statuses() }
            .onSuccess { book.value = it }
            .onFailure { if (it !is CancellationException) Toasts.error("Failed to load statuses") }
    }

    /** The status's name; "No status" for null, "Status" for an id not loaded. */
    fun label(id: String?): String =
        if (id == null) "No status" else book.value.firstOrNull { it.id == id }?.name ?: "Status"

    /** The created status, or null (said in an error toast) when the server refuses it. */
    suspend fun create(name: String, color: String = "gray"): InboxStatus? {
        val created = runCatching {
            Api.postJson("/api/gmail/statuses", mapOf("name" to name, "color" to color)).obj("status")
                ?.let { AppJson.json.decodeFromJsonElement<InboxStatus>(it) }
        }.getOrNull()
        if (created == null) { Toasts.error("Failed to create status"); return null }
        book.value = book.value + created
        return created
    }

    suspend fun update(id: String, name: String? = null, color: String? = null) {
        val before = book.value
        book.value = book.value.map { if (it.id == id) it.copy(name = name ?: it.name, color = color ?: it.color) else it }
        write(before, "Failed to update status") { Api.patchJson("/api/gmail/statuses/$id", buildMap { name?.let { put("name", it) }; color?.let { put("color", it) } }) }
    }

    suspend fun rename(id: String, name: String) = update(id, name = name)

    suspend fun remove(id: String) {
        val before = book.value
        book.value = book.value.filter { it.id != id }
        write(before, "Failed to delete status") { Api.deleteJson("/api/gmail/statuses/$id") }
    }

    suspend fun delete(id: String) = remove(id)

    suspend fun reorder(ids: List<String>) {
        val before = book.value
        val byId = before.associateBy { it.id }
        book.value = ids.mapNotNull { byId[it] } + before.filter { it.id !in ids }
        write(before, "Failed to reorder statuses") { Api.postJson("/api/gmail/statuses/reorder", mapOf("ids" to ids)) }
    }

    /** A write the server refuses puts the book back as it was and says so in an error toast. */
    private suspend fun write(before: List<InboxStatus>, message: String, call: suspend () -> Unit) {
        runCatching { call() }.onFailure { book.value = before; Toasts.error(message) }
    }

    fun hex(c: Color) = "#%06X".format(c.toArgb() and 0xFFFFFF)
}

/** A status or tag color ("#RRGGBB" or a name such as "blue"); gray when unknown. */
fun statusDot(color: String?): Color {
    val c = color?.trim()?.lowercase().orEmpty()
    if (c.startsWith("#") && (c.length == 7 || c.length == 9)) {
        c.drop(1).toLongOrNull(16)?.let { return Color(if (c.length == 7) 0xFF000000 or it else it) }
    }
    return when (c) {
        "red" -> Color(0xFFEF4444)
        "orange" -> Color(0xFFF97316)
        "amber", "yellow" -> Color(0xFFF59E0B)
        "green" -> Color(0xFF22C55E)
        "teal" -> Color(0xFF14B8A6)
        "blue" -> Color(0xFF3B82F6)
        "indigo" -> Color(0xFF6366F1)
        "purple", "violet" -> Color(0xFFA855F7)
        "pink" -> Color(0xFFEC4899)
        else -> Color(0xFF9CA3AF)
    }
}
