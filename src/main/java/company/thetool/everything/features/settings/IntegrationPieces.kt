package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.inbox.InboxLinkedInSync
import company.thetool.everything.linkedin.LinkedInBackfill
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small pieces the integration panels share: a select, a stepper field, a capability line, the
// text styles the LinkedIn panel names, and the LinkedIn auto-sync and Mercury direct-send helpers.

/** A compact select over picker options; [onChange] gets the picked option's id. */
@Composable
internal fun MSSelect(
    options: List<PickerOption>,
    value: String,
    onChange: (String) -> Unit,
    inline: Boolean = false,
    placeholder: String = "Select",
) {
    Box(if (inline) Modifier.widthIn(max = 120.dp) else Modifier.fillMaxWidth()) {
        SettingsMenu(options.map { it.id to it.label }, value = value, placeholder = placeholder, onSelect = onChange)
    }
}

/** A labelled number with minus and plus steps between [min] and [max]; [format] shows the value. */
@Composable
internal fun MSField(
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    min: Int,
    max: Int,
    step: Int,
    format: (Float) -> String,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.ink))
        MSPillButton("−", busy = false) { onChange((value - step).coerceAtLeast(min.toFloat())) }
        Text(format(value), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        MSPillButton("+", busy = false) { onChange((value + step).coerceAtMost(max.toFloat())) }
    }
}

/** One thing a connection may do: a check when [allowed] is true, a cross when false, a dash when unknown. */
@Composable
internal fun CapabilityRow(title: String, allowed: Boolean?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (allowed) {
            true -> IconView(Icon.check, 13.dp, tint = SettingsTheme.success)
            false -> IconView(Icon.close, 13.dp, tint = Palette.danger)
            null -> Text("–", style = Type.sans(13.sp, color = Palette.tertiary))
        }
        Text(
            title + if (allowed == false) " · not allowed" else "",
            style = Type.sans(13.sp, color = if (allowed == true) Palette.ink else Palette.secondary),
        )
    }
}

/** The colours and type scale the LinkedIn panel names, over the kit's palette. */
internal object SugarTheme {
    object colors {
        val textTertiary: Color @Composable get() = Palette.tertiary
    }

    object typography {
        val support: TextStyle @Composable get() = Type.sans(12.sp, color = Palette.tertiary)
        val badge: TextStyle @Composable get() = Type.sans(10.5.sp, FontWeight.Medium, Palette.tertiary)
    }
}

internal object MSType {
    @Composable
    fun supportLabelRegular(t: SugarTheme.typography): TextStyle = t.support
    @Composable
    fun badgeLabel(t: SugarTheme.typography): TextStyle = t.badge
}

private const val LINKEDIN_AUTO_KEY = "linkedin.autoSync"

/** The phone's LinkedIn auto-sync settings ({enabled, perHour}), kept in the app's preferences. */
internal fun linkedInAutoSettings(): SJ =
    EverythingApp.prefs.getString(LINKEDIN_AUTO_KEY, null)?.let { SJ.parse(it) } ?: SJ.of(mapOf("enabled" to false, "perHour" to 1))

internal fun autoEnabled(auto: SJ?): Boolean = auto?.get("enabled")?.isTrue == true

/** Turns auto-sync on or off; turning it on with no rate sets one sync an hour. */
internal fun toggleLinkedInAuto(on: Boolean, auto: MutableState<SJ?>, scope: CoroutineScope, perHour: MutableFloatState) {
    if (on && perHour.floatValue <= 0f) perHour.floatValue = 1f
    val next = (auto.value ?: linkedInAutoSettings()).with("enabled", on).with("perHour", perHour.floatValue.toInt())
    auto.value = next
    scope.launch { EverythingApp.prefs.edit().putString(LINKEDIN_AUTO_KEY, next.toString()).apply() }
}

/** Runs one recent LinkedIn message sync now and tells how it went in [state]. */
internal fun pokeLinkedInSync(scope: CoroutineScope, auto: MutableState<SJ?>, perHour: MutableFloatState, state: MutableState<String?>) {
    auto.value = (auto.value ?: linkedInAutoSettings()).with("perHour", perHour.floatValue.toInt())
    EverythingApp.prefs.edit().putString(LINKEDIN_AUTO_KEY, auto.value.toString()).apply()
    scope.launch {
        state.value = "Syncing…"
        val ok = runCatching { InboxLinkedInSync.run(recent = true) }.getOrDefault(false)
        state.value = if (ok) "Synced just now" else "LinkedIn isn't connected on this phone"
    }
}

/** A limit without a trailing ".0": 5000.0 reads "5000", 12.5 reads "12.5". */
internal fun plain(v: Double): String = if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

/** Saves the edited direct-send limit when it parses and differs; the draft then goes back to the saved value. */
internal fun commit(limit: Double?, onSave: (Map<String, Any>) -> Unit, draft: MutableState<String?>) {
    val text = draft.value ?: return
    val parsed = text.replace(",", "").trim().toDoubleOrNull()
    draft.value = null
    if (parsed == null || parsed < 0) {
        if (text.isNotBlank()) SettingsToaster.error("Enter an amount in dollars")
        return
    }
    if (parsed != limit) onSave(mapOf("directSendLimit" to parsed))
}

/** The direct-send field's inside: a "No limit" hint while empty. */
@Composable
internal fun MercuryDirectSendBoxDecoration(limit: Double?, draft: MutableState<String?>, innerTextField: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.CenterStart) {
        if ((draft.value ?: limit?.let(::plain)).isNullOrEmpty()) {
            Text("No limit", style = Type.sans(13.sp, color = Palette.tertiary))
        }
        innerTextField()
    }
}

/** A LinkedIn button's label, with "(done/total)" while its own job runs and reports progress. */
internal fun label(job: MutableState<String?>, progress: MutableState<Pair<Int, Int>?>, text: String, key: String): String {
    val p = progress.value
    return if (job.value == key && p != null) "$text (${p.first}/${p.second})" else text
}

/** Runs a full LinkedIn conversation sync from this phone, with [job] set to "sync" while it runs. */
internal fun sync(
    scope: CoroutineScope,
    job: MutableState<String?>,
    phase: MutableState<ExtPhase>,
    conversations: MutableState<Int>,
    lastSync: MutableState<java.time.Instant?>,
    auto: MutableState<SJ?>,
    perHour: MutableFloatState,
) {
    if (job.value != null) return
    job.value = "sync"
    scope.launch {
        val ok = runCatching { InboxLinkedInSync.run(recent = false) }.getOrDefault(false)
        if (ok) {
            phase.value = ExtPhase.Connected
            lastSync.value = java.time.Instant.now()
            SettingsHTTP.tryGet("/api/linkedin/messaging/sync-account")?.get("conversations")?.int?.let { conversations.value = it }
            SettingsToaster.success("LinkedIn conversations synced")
        } else {
            phase.value = ExtPhase.NotInstalled
            SettingsToaster.error("LinkedIn isn't connected on this phone")
        }
        auto.value = (auto.value ?: linkedInAutoSettings()).with("perHour", perHour.floatValue.toInt())
        job.value = null
    }
}

/** Fills the names and photos of pictureless LinkedIn threads through [LinkedInBackfill.senders], [progress] counting people. */
internal fun fillSenders(scope: CoroutineScope, job: MutableState<String?>, progress: MutableState<Pair<Int, Int>?>) {
    if (job.value != null) return
    if (!LinkedInPhone.isConnected()) {
        SettingsToaster.error("LinkedIn isn't connected on this phone")
        return
    }
    job.value = "senders"
    scope.launch {
        try {
            val r = LinkedInBackfill.senders(AppSession.workspaceId.orEmpty()) { done, total -> progress.value = done to total }
            SettingsToaster.success("Sender info: ${r.enriched} of ${r.scanned} found, ${r.conversationsUpdated} threads updated")
        } catch (e: Exception) {
            SettingsToaster.error(e, "Could not fill sender info")
        }
        progress.value = null
        job.value = null
    }
}

/** Fetches the messages of synced threads never backfilled through [LinkedInBackfill.messages], [progress] counting threads. */
internal fun fillThreads(
    scope: CoroutineScope,
    job: MutableState<String?>,
    progress: MutableState<Pair<Int, Int>?>,
    phase: MutableState<ExtPhase>,
    conversations: MutableState<Int>,
    lastSync: MutableState<java.time.Instant?>,
    auto: MutableState<SJ?>,
    perHour: MutableFloatState,
) {
    if (job.value != null) return
    if (!LinkedInPhone.isConnected()) {
        phase.value = ExtPhase.NotInstalled
        SettingsToaster.error("LinkedIn isn't connected on this phone")
        return
    }
    job.value = "threads"
    scope.launch {
        try {
            val r = LinkedInBackfill.messages(AppSession.workspaceId.orEmpty()) { done, total -> progress.value = done to total }
            SettingsToaster.success("Filled ${r.filled} of ${r.scanned} threads with ${r.messages} messages" + if (r.more) "; more left" else "")
        } catch (e: Exception) {
            SettingsToaster.error(e, "Could not fill empty threads")
        }
        progress.value = null
        job.value = null
    }
}

/** Saves one Mercury setting ([key] = [on]) with [saving] set, then reloads the status and toasts [label]. */
internal fun launchMercurySync(on: Boolean, key: String, label: String, scope: CoroutineScope, saving: MutableState<Boolean>, status: MutableState<SJ?>) =
    saveMercury(mapOf(key to on), "$label ${if (on) "on" else "off"}", scope, saving, status)

/** Posts [patch] to the Mercury settings with [saving] set, then reloads the status and toasts [done]. */
internal fun saveMercury(patch: Map<String, Any>, done: String, scope: CoroutineScope, saving: MutableState<Boolean>, status: MutableState<SJ?>) {
    scope.launch {
        saving.value = true
        try {
            SettingsHTTP.post("/api/finance/mercury/settings", patch)
            loadMercury(status)
            SettingsToaster.success(done)
        } catch (e: Exception) {
            SettingsToaster.error(e, "Could not save that")
        }
        saving.value = false
    }
}
