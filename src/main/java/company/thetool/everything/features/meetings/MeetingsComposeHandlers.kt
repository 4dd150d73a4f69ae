/*
 * Event handlers and a colour swatch for the meeting editor. Most functions forward a click or
 * input to a shared helper such as save, add, setAccount, setIndex, setInput or setLocation,
 * sometimes in a different argument order. All state lives in MutableState objects owned by the
 * caller, so each handler changes only the state handed to it. onSaveClick is the guarded path to
 * save, while saveFromDialog calls save directly.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import java.time.Instant
import java.time.LocalDateTime

// Saves unless a save is already in progress.
private fun onSaveClick(busy: MutableState<Boolean>, isNew: Boolean, event: MtgEvent?, title: String, store: MeetingsStore, accountId: String, scope: CoroutineScope, value1: MutableState<Any?>, value2: MutableState<Any?>, value3: MutableState<Any?>, value4: MutableState<Any?>, value5: MutableState<Any?>, value6: MutableState<Any?>, value7: MutableState<Any?>, value8: MutableState<Any?>, value9: MutableState<Any?>, value10: MutableState<Any?>, value11: MutableState<Any?>, value12: MutableState<Any?>, value13: MutableState<Any?>, value14: MutableState<Any?>, value15: MutableState<Any?>, value16: MutableState<Any?>, onDone: () -> Unit) {
    // The save is skipped while isSaving reports busy. busy goes into the sixth state slot of
    // save, the same position saveFromDialog fills with value6, so that slot must stay aligned if
    // the parameters are reordered.
    if (!isSaving(busy)) save(
        isNew,
        event,
        title,
        store,
        accountId,
        scope,
        value1,
        value2,
        value3,
        value4,
        value5,
        busy,
        value6,
        value7,
        value8,
        value9,
        value10,
        value11,
        value12,
        value13,
        value14,
        value15,
        value16,
        onDone,
    )
}

/**
 * Puts the suggestion last for add, after the typed text, suggestions and invitees states.
 */
internal fun onSuggestionClick(
    suggestion: MtgContactSuggestion,
    typedEmailState: MutableState<String>,
    suggestionsState: MutableState<List<MtgContactSuggestion>>,
    inviteesState: MutableState<List<MtgInvitee>>
): Unit = add(typedEmailState, suggestionsState, inviteesState, suggestion)

/**
 * Builds one item per store source, labelled by its email, then a final item for the own account.
 * Each item is selected by plain string equality, so if ownAccountId equals a source's accountId,
 * two items show as selected.
 */
private fun MenuScope.accountMenu(
    store: MeetingsStore,
    label: String,
    selectedAccountId: String,
    ownAccountId: String,
    state: MutableState<String>
) {
    for (source in store.sources) {
        item(source.email, selected = selectedAccountId == source.accountId) { setAccount(state, source.accountId) }
    }
    item(label, selected = selectedAccountId == ownAccountId) { setAccount(state, ownAccountId) }
}

/**
 * These three adapters take the value first and the state second, then swap them for the setter.
 * This lets call sites pass the new value before the target state.
 */
private fun setIndexAction(i: Int, state: MutableState<Int>): Unit =
    setIndex(state, i)

private fun setInputAction(value: String, state: MutableState<String>): Unit =
    setInput(state, value)

private fun setLocationAction(value: String, state: MutableState<String>): Unit =
    setLocation(state, value)

/**
 * Calls save with no busy check, so repeated calls each start a save.
 */
private fun saveFromDialog(isNew: Boolean, event: MtgEvent?, title: String, store: MeetingsStore, accountId: String, scope: CoroutineScope, value1: MutableState<Any?>, value2: MutableState<Any?>, value3: MutableState<Any?>, value4: MutableState<Any?>, value5: MutableState<Any?>, value6: MutableState<Any?>, value7: MutableState<Any?>, value8: MutableState<Any?>, value9: MutableState<Any?>, value10: MutableState<Any?>, value11: MutableState<Any?>, value12: MutableState<Any?>, value13: MutableState<Any?>, value14: MutableState<Any?>, value15: MutableState<Any?>, value16: MutableState<Any?>, value17: MutableState<Any?>, onDone: () -> Unit) {
    save(
        isNew,
        event,
        title,
        store,
        accountId,
        scope,
        value1,
        value2,
        value3,
        value4,
        value5,
        value6,
        value7,
        value8,
        value9,
        value10,
        value11,
        value12,
        value13,
        value14,
        value15,
        value16,
        value17,
        onDone,
    )
}

private fun local(i: Instant): LocalDateTime = MtgDate.local(i).toLocalDateTime()

/**
 * Each pair is a stored key and a display label. Only the weekly, biweekly, monthly and yearly
 * labels depend on start. For example, a Tuesday start gives "Weekly on Tuesday" and "Every 2
 * weeks on Tuesday". The monthly label takes the day of month from MtgDate.local(start).
 */
internal fun repeatOptions(start: Instant): List<Pair<String, String>> = listOf(
    "none" to "Does not repeat",
    "daily" to "Daily",
    "weekdays" to "Every weekday (Mon to Fri)",
    "weekly" to "Weekly on ${MtgDate.format(start, "EEEE")}",
    "biweekly" to "Every 2 weeks on ${MtgDate.format(start, "EEEE")}",
    "monthly" to "Monthly on the ${MtgDate.ordinal(MtgDate.local(start).dayOfMonth)}",
    "yearly" to "Annually on ${MtgDate.format(start, "MMMM d")}",
)

/** A coloured circle swatch. The label is accessibility-only; the "auto" kind shows an "A". */

@Composable
internal fun Swatch(kind: String, color: Color, label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected swatch gets an ink border 2dp wide. An unselected one gets a hairline border 1dp
    // wide.
    val ink = if (selected) Palette.ink else Palette.hairline
    // The selection haptic fires before the caller's onClick on each tap.
    val onTap = { Haptic.selection(); onClick() }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(color)
            .border(if (selected) 2.dp else 1.dp, ink, CircleShape)
            .tap(onClick = onTap)
            .semanticsLabel(label),
        contentAlignment = Alignment.Center,
    ) {
        // The "A" appears only when kind is exactly "auto". Every other kind shows just the
        // colour.
        if (kind == "auto") Text("A", style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary))
    }
}
