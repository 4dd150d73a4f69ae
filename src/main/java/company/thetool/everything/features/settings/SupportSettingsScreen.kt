/*
 * Builds the Support settings page and the row, picker, button and add-form pieces it uses. The
 * page fetches support settings, workspace members and ticket categories in parallel, and shows
 * loading placeholders until the settings arrive. It then hands the same MutableState holders to
 * each section, so an edit made in one section shows up in the others. Edits go through patch,
 * which updates the view first and sends the request afterwards. Editable fields save when they
 * lose focus, when the user submits, or when they leave the composition, and they track focus in
 * plain boolean arrays rather than observable state.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.support.SupportColors
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun SupportSettingsScreen(subtitle: String?) {
    val scope = rememberCoroutineScope()
    // A null value means the settings have not loaded yet, and the page body shows placeholders
    // for as long as it stays null.
    val settings = remember { mutableStateOf<SJ?>(null) }
    val mailboxes = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val members = remember { mutableStateOf<List<SJ>>(emptyList()) }
    // Starts as null and is not loaded here; it goes unchanged to the stale-alerts section.
    val channels = remember { mutableStateOf<List<SJ>?>(null) }
    val categories = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val adding = remember { mutableStateOf(false) }
    // Keys the LaunchedEffect below, so load runs again each time this value changes.
    val reloadToken = rememberResumeTick()

    // The three requests start at once, and their results are applied in a fixed order. If any of
    // them throws, coroutineScope cancels the others and the exception leaves load, so later
    // results are not applied.
    suspend fun load() {
        coroutineScope {
            val settingsJob = async { loadSupportSettings() }
            val membersJob = async { loadWorkspaceMembers() }
            val categoriesJob = async { loadTicketCategories() }
            val s = settingsJob.await()
            // The settings and mailboxes are set only when a response exists and has a "settings"
            // entry. Otherwise settings stays null and the page keeps showing placeholders.
            if (s != null && s["settings"].exists) {
                settings.value = s["settings"]
                mailboxes.value = s["connectedMailboxes"].array
            }
            val m = membersJob.await()
            // A null response, or one without "members", leaves an empty list rather than keeping
            // the old one.
            members.value = m?.get("members")?.array ?: emptyList()
            val c = categoriesJob.await()
            categories.value = c?.get("categories")?.array ?: emptyList()
        }
    }

    LaunchedEffect(reloadToken) {
        load()
    }

    SettingsPage(
        title = "Support",
        subtitle = subtitle
    ) {
        val s = settings.value
        if (s == null) {
            SettingsLoadingSection("Ticket workflow", rows = 2)
            SettingsLoadingSection("Support inbox", rows = 2)
            SettingsLoadingSection("Categories & SLA", rows = 3)
            // Stops here so that no section reads the settings before they exist.
            return@SettingsPage
        }
        SettingsSection(
            title = "Ticket workflow",
            description = "Automatically open tickets from incoming conversations.",
            anchor = "ticket-workflow"
        ) {
            SupportSettingsToggles(s, scope, settings)
        }
        SettingsSection(
            title = "Support inbox",
            description = "Connect the mailbox where support email arrives. " +
                "Every message to it opens a ticket, and replies send from " +
                "that address. No DNS or forwarding.",
            anchor = "support-inbox"
        ) {
            SupportSettingsCard(s, mailboxes, scope, settings, members)
        }
        SettingsSection(
            title = "Categories & SLA",
            description = "Each category can carry an SLA (hours). Tickets past " +
                "their SLA trigger a stale alert.",
            anchor = "categories-sla"
        ) {
            // The app's scope: a category's save on blur runs as the page is left, which cancels the page's own.
            SupportSettingsSectionContent(categories, AppSession.scope, adding, s, settings)(this)
        }
        SettingsSection(
            title = "Stale-ticket alerts",
            description = "When a ticket sits past its SLA, notify your team.",
            anchor = "stale-alerts"
        ) {
            // The app's scope: the alert email's save as the page is left runs as it goes, which cancels the page's own.
            SupportSettingsSection(AppSession.scope, s, channels, settings)
        }
    }
}

/** Patch support settings and mirror into view state. */
internal fun patch(
    scope: CoroutineScope,
    settings: MutableState<SJ?>,
    updates: Map<String, Any?>
) {
    // Does nothing, and sends nothing, until the settings have loaded.
    val current = settings.value ?: return
    var next = current
    // Applies the keys in iteration order, one after another. For example, {"a" to 1, "b" to null}
    // becomes current.with("a", 1).with("b", null).
    for ((key, value) in updates) next = next.with(key, value)
    // The view state changes before the request is made, so the UI shows the new values at once.
    // If the request fails, a toast is shown and settings.value keeps the values already set.
    settings.value = next
    scope.launch {
        try {
            SettingsHTTP.patch("/api/support/settings", updates)
            Haptic.success()
        } catch (error: Exception) {
            SettingsToaster.error("Failed to save")
        }
    }
}

@Composable
internal fun SupportCategoryRow(category: SJ, onChange: (Map<String, Any?>) -> Unit, onRemove: () -> Unit) {
    val sla = category["sla_hours"].int
    // A removed row sends nothing more: its fields' saves on leaving run as it leaves the list.
    val removed = remember(category["id"].str) { booleanArrayOf(false) }
    // Keyed by sla, so a new saved value from the server resets the field's text.
    val text = remember(sla) { mutableStateOf(sla?.toString().orEmpty()) }
    // An empty field clears the SLA; only a changed value is saved.
    fun commitSla() {
        val t = text.value.trim()
        // A digit string too large for Int also gives null, which is treated the same as an empty
        // field. For example, with sla = 24, an empty text sends sla_hours = null, while "24"
        // sends nothing.
        val v = if (t.isEmpty()) null else t.toIntOrNull()
        if (v != sla && !removed[0]) onChange(mapOf("sla_hours" to v))
    }
    // Leaving the page while typing saves the hours, as leaving the field does.
    val focused = remember { booleanArrayOf(false) }
    // rememberUpdatedState lets the dispose callback call the latest commitSla, with the current
    // sla and onChange, rather than the ones from the first composition.
    val leave by rememberUpdatedState { if (focused[0]) commitSla() }
    // The Unit key means this effect is set up once, and onDispose runs only when the row leaves
    // the composition.
    DisposableEffect(Unit) { onDispose { leave() } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SupportCallsColorDot(category["color"].str, "category color", onPick = { onChange(mapOf("color" to it)) })
        SupportCallsNameField(category["name"].str, Modifier.weight(1f), onRename = { if (!removed[0]) onChange(mapOf("name" to it)) })
        Box(Modifier.width(70.dp).height(34.dp).clip(ContinuousShape(10.dp)).background(SettingsTheme.control)
            .border(1.dp, SettingsTheme.controlBorder, ContinuousShape(10.dp)).padding(horizontal = 10.dp), Alignment.CenterStart) {
            // Non-digits are dropped as the user types. On blur, focused is cleared before the
            // commit, so the dispose callback does not save the same value a second time.
            PlainField(text.value, { v -> text.value = v.filter { it.isDigit() } }, "-", Modifier.fillMaxWidth(),
                Type.sans(15.sp, color = Palette.ink), keyboardType = KeyboardType.Number,
                onFocusChange = { focused[0] = it; if (!it) commitSla() }, onSubmit = { commitSla() })
        }
        Text("hrs", style = Type.sans(12.sp, color = Palette.secondary))
        // removed is set before onRemove, so that saves triggered as the row leaves the list find
        // it already set.
        SupportCallsTrashButton("Remove ${category["name"].str}") { removed[0] = true; onRemove() }
    }
}

@Composable
fun SupportCallsLabel(text: String) = Text(text, style = Type.sans(14.sp, FontWeight.Medium, color = Palette.ink))

/**
 * Each option's id is the swatch's hex string, and that id is what a pick passes back.
 */
@Composable
fun supportCallsSwatchOptions(): List<PickerOption> =
    StatusPalette.swatches.map { (name, color) ->
        val hex = StatusPalette.hexString(color)
        PickerOption(id = hex, title = name, swatch = SupportColors.dot(hex))
    }

@Composable
fun SupportCallsColorDot(value: String, label: String = "color", onPick: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(26.dp, 30.dp).tap { open.value = true }.semanticsLabel("${label.replaceFirstChar { it.uppercase() }}"),
            contentAlignment = Alignment.Center
        ) {
            Box(Modifier.size(10.dp).clip(capsule).background(SupportColors.dot(value)))
        }
        GlassPicker(open.value, { open.value = false },
            options = supportCallsSwatchOptions(), selected = setOf(value.uppercase()),
            searchable = false, searchPrompt = label,
            onSelect = { onPick(it.id) })
    }
}

@Composable
fun SupportCallsNameField(name: String, modifier: Modifier = Modifier, framed: Boolean = true, onRename: (String) -> Unit) {
    // Keyed by name, so a rename saved elsewhere resets the text.
    val text = remember(name) { mutableStateOf(name) }
    // An empty name reverts to the saved one.
    fun commit() {
        val t = text.value.trim()
        // An unchanged name sends nothing, and surrounding whitespace is trimmed before the
        // comparison.
        if (t.isEmpty()) text.value = name else if (t != name) onRename(t)
    }
    // Leaving the page while typing saves the name, as leaving the field does.
    val focused = remember { booleanArrayOf(false) }
    val leave by rememberUpdatedState { if (focused[0]) commit() }
    // Same pattern as the SLA field: if the page is left while this field has focus, the pending
    // name is committed.
    DisposableEffect(Unit) { onDispose { leave() } }
    // When framed is false, the field gets no background or padding, only the fixed height.
    Box(modifier.height(34.dp).then(if (framed) Modifier.clip(ContinuousShape(10.dp))
        .background(SettingsTheme.control).padding(horizontal = 10.dp) else Modifier), Alignment.CenterStart) {
        PlainField(text.value, { text.value = it }, "", Modifier.fillMaxWidth(),
            Type.sans(15.sp, color = Palette.ink),
            onFocusChange = { focused[0] = it; if (!it) commit() }, onSubmit = { commit() })
    }
}

@Composable
fun SupportCallsTrashButton(label: String, action: () -> Unit) {
    Box(Modifier.size(30.dp).tap { action() }.semanticsLabel(label), Alignment.Center) {
        IconView(Icon.trash, 15.dp, tint = Palette.secondary)
    }
}

/** Neutral outline button. */
@Composable
fun SupportCallsOutlineButton(title: String, icon: Icon? = null, asset: IconAsset? = null,
    loading: Boolean = false, disabled: Boolean = false, action: () -> Unit) {
    // Taps are ignored while loading or disabled, but only disabled dims the title, to 45% alpha.
    val interactive = !loading && !disabled
    Row(Modifier.height(38.dp).clip(capsule).background(SettingsTheme.control)
        .border(1.dp, SettingsTheme.controlBorder, capsule)
        .tap(enabled = interactive) { action() }
        .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // If both are given, asset wins over icon; if neither is given, only the title is shown.
        when {
            asset != null -> IconView(asset, 16.dp)
            icon != null -> IconView(icon, 15.dp, tint = Palette.ink)
        }
        ShimmerText(title, loading,
            Type.sans(15.sp, FontWeight.Medium, color = if (disabled) Palette.ink.copy(alpha = 0.45f) else Palette.ink))
    }
}

@Composable
fun SupportCallsAddRow(placeholder: String, numberPlaceholder: String? = null, onAdd: suspend (String, Int?) -> Boolean, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    fun submit() {
        val t = name.value.trim()
        // busy blocks a second submit while onAdd is still running, and a blank name never
        // submits.
        if (t.isEmpty() || busy.value) return
        busy.value = true
        scope.launch {
            // A blank or overflowing number becomes null. When numberPlaceholder is null, number
            // stays empty, so null is always passed.
            val ok = onAdd(t, number.value.trim().toIntOrNull())
            busy.value = false
            // The fields are cleared only when onAdd returns true, so a failed add keeps the input
            // for another try.
            if (ok) { name.value = ""; number.value = "" }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f).height(38.dp).clip(ContinuousShape(10.dp)).background(SettingsTheme.control)
                .border(1.dp, SettingsTheme.controlBorder, ContinuousShape(10.dp)).padding(horizontal = 12.dp), Alignment.CenterStart) {
                PlainField(name.value, { name.value = it }, placeholder, Modifier.fillMaxWidth(),
                    Type.sans(15.sp, color = Palette.ink), focused = true,
                    onSubmit = { submit() })
            }
            // The number field appears only when a placeholder for it is given.
            if (numberPlaceholder != null) {
                Box(Modifier.width(90.dp).height(38.dp).clip(ContinuousShape(10.dp)).background(SettingsTheme.control)
                    .border(1.dp, SettingsTheme.controlBorder, ContinuousShape(10.dp)).padding(horizontal = 10.dp), Alignment.CenterStart) {
                    PlainField(number.value, { v -> number.value = v.filter { it.isDigit() } }, numberPlaceholder,
                        Modifier.fillMaxWidth(), Type.sans(14.sp, color = Palette.ink), keyboardType = KeyboardType.Number)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The button is disabled for a blank name, which matches the guard in submit.
            SettingsButton("Add", busy = busy.value, disabled = name.value.isBlank(), action = { submit() })
            SettingsButton("Cancel", kind = SettingsButtonKind.Ghost, action = onCancel)
        }
    }
}
