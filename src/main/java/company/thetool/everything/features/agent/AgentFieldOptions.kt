/*
 * Fetches two option lists, record statuses and deal stages, and exposes them as Compose state,
 * and also maps color names to swatch colors. load() requests both endpoints concurrently, turns
 * any failure into a null response, and passes each response through parse() to build Option
 * values. statuses and stages stay null until the first load finishes. dot() is independent of
 * loading and only turns an Option's color string into a Color.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonArray

/**
 * Shared, loaded-once option lists for agent fields: record statuses and deal
 * stages. A failed request leaves the corresponding list empty.
 */
object AgentFieldOptions {

    data class Option(val value: String, val label: String, val color: String)

    /**
     * Plain field rather than Compose state; it only stops a second load() from starting while one
     * is running.
     */
    private var loading = false
    var statuses by mutableStateOf<List<Option>?>(null) // /api/record-statuses
    var stages by mutableStateOf<List<Option>?>(null) // /api/deal-stages

    suspend fun load() {
        if (loading || (statuses != null && stages != null)) return
        loading = true
        try {
            coroutineScope {
                val s = async { runCatching { Api.getJson("/api/record-statuses") }.getOrNull() }
                val st = async { runCatching { Api.getJson("/api/deal-stages") }.getOrNull() }
                // Both requests are already in flight here, so waiting on the first one does not
                // delay the second.
                statuses = parse(s.await())
                stages = parse(st.await())
            }
        } finally {
            // Runs on failure or cancellation too, so a later load() call is not blocked forever.
            loading = false
        }
    }

    private fun parse(json: JsonElement?): List<Option> {
        // Accept a bare array or a { stages:[…] } / { statuses:[…] } wrapper.
        val list = (json as? kotlinx.serialization.json.JsonArray)?.objects()
            ?: arr(json, "stages")?.objects()
            ?: arr(json, "statuses")?.objects()
            ?: emptyList()
        // Entries without a value are dropped; label falls back to the value, and color falls back
        // to an empty string.
        return list.mapNotNull { o ->
            val v = str(o, "value") ?: return@mapNotNull null
            Option(v, str(o, "label") ?: v, str(o, "color") ?: "")
        }
    }

    /** Entity color → a calm swatch, degrading to muted. */
    @Composable
    fun dot(color: String): Color {
        val map = mapOf(
            "blue" to "#DCE8F0",
            "yellow" to "#F5EBC8",
            "orange" to "#FBE4D8",
            "red" to "#F5D5CE",
            "violet" to "#E5E0EE",
            "pink" to "#EAD8E5",
            "teal" to "#D5E5E5",
            "indigo" to "#E5E0EE",
        )
        // Named cases come first; any other name is looked up in the map, so "teal" sends its
        // mapped hex to StatusPalette.color, while an unknown name like "foo" is passed through
        // unchanged, and a null result becomes the muted ink.
        return when (color) {
            "green", "success" -> Color(0xFF11A389)
            "darkgray" -> Palette.ink.copy(alpha = 0.5f)
            "muted", "gray", "" -> Palette.ink.copy(alpha = 0.32f)
            else -> StatusPalette.color(map[color] ?: color) ?: Palette.ink.copy(alpha = 0.32f)
        }
    }
}
