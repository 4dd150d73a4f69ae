/*
 * Handles edits to an inbox composer's To and CC recipient fields. Both fields' partial text lives
 * in one map keyed by isCC, so the true entry is the CC field. A text change either stores the
 * text and searches for suggestions, or commits it through addRecipient. Committing pending text
 * and picking a suggestion also go through addRecipient. Private composable wrappers pass their
 * arguments unchanged to screen contents, and small setters write values into Compose state
 * holders.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

// ── Callbacks of the recipient fields ────────────────────────────────────────

// A trailing comma or space commits the typed address; anything else updates the field and searches.
internal fun onRecipientTextChanged(
    isCC: Boolean,
    showCC: MutableState<Boolean?>,
    tools: InboxComposerTools,
    fields: MutableState<Map<Boolean, String>>,
    suggestions: MutableState<List<Triple<String, String?, String>>>,
    scope: CoroutineScope,
    v: String,
) {
    // This runs on every change, so showCC always records which field was edited last.
    setFlag(showCC, isCC)
    // Only the final character is checked and dropped. For example, "a@b," commits "a@b", while
    // "a@b" is stored and searched. With "a, " only the space is dropped, so "a," is committed.
    if (!v.endsWith(",") && !v.endsWith(" ")) {
        // Adding the pair replaces only this field's entry and keeps the other field's text.
        setRecipientsMap(fields, readRecipientsMap(fields) + (isCC to v))
        searchRecipients(scope, suggestions, v)
    } else {
        addRecipient(tools, fields, suggestions, isCC, v.dropLast(1))
    }
}

/**
 * Commits the partial text currently stored for this field, as when the user confirms without
 * typing a separator.
 */
internal fun onAddPendingRecipient(
    isCC: Boolean,
    fields: MutableState<Map<Boolean, String>>,
    tools: InboxComposerTools,
    suggestions: MutableState<List<Triple<String, String?, String>>>,
) = addRecipient(tools, fields, suggestions, isCC, readRecipientsMap(fields)[isCC] ?: "")

/**
 * The chosen address is committed as given, ignoring whatever partial text the field holds.
 */
internal fun onSuggestionSelected(
    isCC: Boolean,
    addr: String,
    tools: InboxComposerTools,
    fields: MutableState<Map<Boolean, String>>,
    suggestions: MutableState<List<Triple<String, String?, String>>>,
) = addRecipient(tools, fields, suggestions, isCC, addr)

// ── Restart helpers ──────────────────────────────────────────────────────────

@Composable
private fun restartDateTimeStep(
    value: LocalDateTime,
    onChange: (LocalDateTime) -> Unit,
    fmt: String,
    sendTomorrowAt: String,
    onTomorrowAm: () -> Unit,
    onTomorrowPm: () -> Unit,
) = DateTimeStep(value, onChange, fmt, sendTomorrowAt, onTomorrowAm, onTomorrowPm)

@Composable
private fun restartFollowUpContent(
    tools: InboxComposerTools,
    onClose: () -> Unit,
) = InboxFollowUpContent(tools, onClose)

@Composable
private fun restartGifContent(
    onClose: () -> Unit,
    onInsert: (GiphyResult) -> Unit,
) = InboxGifContent(onClose, onInsert)

@Composable
private fun restartRecipientsContent(
    tools: InboxComposerTools,
    onClose: () -> Unit,
) = InboxRecipientsContent(tools, onClose)

@Composable
private fun restartScheduleContent(
    onClose: () -> Unit,
    onSchedule: (Instant, String) -> Unit,
) = InboxScheduleContent(onClose, onSchedule)

/**
 * Each of these restart wrappers forwards every argument in the same order to the composable it
 * names.
 */
@Composable
private fun restartSheetRow(
    cmd: String,
    icon: String,
    destructive: Boolean,
    disabled: Color,
    trailing: (@Composable () -> Unit)?,
    onClick: () -> Unit,
) = SheetRow(cmd, icon, destructive, disabled, trailing, onClick)

// ── State setters ────────────────────────────────────────────────────────────

private fun setFlag(s: MutableState<in Boolean>, v: Boolean) { s.value = v }
private fun setRecipientTriples(s: MutableState<List<Triple<String, String, String>>>, v: List<Triple<String, String, String>>) { s.value = v }
private fun setRecipientsMap(s: MutableState<Map<Boolean, String>>, v: Map<Boolean, String>) { s.value = v }
private fun setText(s: MutableState<String>, v: String) { s.value = v }
private fun setScheduledAt(s: MutableState<LocalDateTime>, v: LocalDateTime) { s.value = v }
private fun setFollowUpTime(s: MutableState<LocalDateTime>, v: LocalDateTime) { s.value = v }
private fun setGifResults(s: MutableState<List<GiphyResult>>, v: List<GiphyResult>) { s.value = v }
private fun setQuery(s: MutableState<String>, v: String) { s.value = v }
/**
 * Writing intValue on a MutableIntState stores the int without boxing it.
 */
private fun setIndex(s: MutableIntState, v: Int) { s.intValue = v }
