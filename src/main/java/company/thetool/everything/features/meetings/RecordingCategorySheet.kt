/*
 * Shows the pickers that file one recording under a category and a label, from options read once
 * when the sheet first composes; until that read ends both pill rows are empty. Picking a pill
 * hands the change, its endpoint and a copy function for the local recording to
 * recordingCellsSend, then closes the sheet. Typing a name hands its trimmed text to
 * setRecordingCategory or createRecordingType in a coroutine, and the sheet closes only after that
 * call returns.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.api.Api
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.SheetHeader
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The workspace's meeting categories and custom recording types; a failed read leaves either empty. */
internal suspend fun recordingOptions(): RecordingOptions = RecordingOptions(
    categories = runCatching { objects((Api.getJson("/api/meeting-categories", true) as? JsonObject)?.get("categories")) }.getOrDefault(emptyList())
        .mapNotNull { c -> CategoryOption(str(c, "id") ?: return@mapNotNull null, str(c, "value") ?: return@mapNotNull null,
            str(c, "label") ?: str(c, "value")!!, str(c, "color") ?: "#DCE8F0") },
    customTypes = MeetingsService.recordingTypes().filter { it.id != null },
)

/** Files a recording: its category and its label, each picked from the workspace's or made anew. */
@Composable
internal fun RecordingCategorySheet(rec: MtgRecording, update: RecVideoUpdate, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val options = remember { mutableStateOf(RecordingOptions()) }
    val newCategory = remember { mutableStateOf("") }
    val newType = remember { mutableStateOf("") }
    // Keyed on Unit, so the options are read once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { options.value = recordingOptions() }
    SheetHeader("Categorise", onClose)
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MtgFieldLabel("Category")
        MtgFlow {
            options.value.categories.forEach { c ->
                MtgChoicePill(c.label, rec.category == c.value) {
                    // Categories go to the transcript endpoint; labels below go to the video
                    // endpoint itself.
                    recordingCellsSend(update, rec, scope, "/api/videos/${rec.id}/transcript", mapOf("meeting_type" to c.value),
                        "Failed to set category") { it.copy(category = c.value) }
                    onClose()
                }
            }
        }
        RecordingNewOption("New category", newCategory) { name -> scope.launch { setRecordingCategory(rec, name, update, scope); onClose() } }
        MtgFieldLabel("Label")
        MtgFlow {
            options.value.customTypes.forEach { t ->
                MtgChoicePill(t.name.orEmpty(), rec.recordingType?.id == t.id) {
                    // A label is always sent as recording_type custom plus the chosen type's id.
                    recordingCellsSend(update, rec, scope, "/api/videos/${rec.id}", mapOf("recording_type" to "custom", "recording_type_id" to t.id),
                        "Failed to set type") { it.copy(recordingType = t) }
                    onClose()
                }
            }
        }
        RecordingNewOption("New label", newType) { name -> scope.launch { createRecordingType(rec, name, update, scope); onClose() } }
    }
}

/** A field naming a new option and its Add button, which hands on the trimmed name. */
@Composable
private fun RecordingNewOption(placeholder: String, name: MutableState<String>, onAdd: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) { BrandField(name.value, { name.value = it }, placeholder = placeholder) }
        // Blank or whitespace-only text does nothing; the field keeps its text after an add.
        MtgPill("Add", onClick = { name.value.trim().takeIf { it.isNotEmpty() }?.let(onAdd) })
    }
}
