/*
 * Renders the website chat settings screen and its select control. The screen keeps one WCModel
 * per composition: it loads settings once, reloads the Slack status whenever the resume tick
 * changes, and shows skeleton cards while `settings` is null. Each control changes the settings in
 * two steps. It first applies the new value with `model.update` and `merging`, then launches
 * `model.save()` on the screen's coroutine scope. Rotating the embed key first goes through a
 * confirmation alert. WCSelectField shows the selected option and opens a GlassPicker that reports
 * only real changes.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.LocalNav
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

private const val DEFAULT_SLACK = "__default__"

private val days = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

/** Applies each entry of [updates] in turn via `with`, returning the resulting settings. */
internal fun SJ.merging(updates: Map<String, Any?>): SJ {
    // Later entries are applied on top of earlier ones, so the result follows the map's iteration
    // order; an empty map returns the receiver itself.
    var n: SJ = this
    for ((k, v) in updates) n = n.with(k, v)
    return n
}

/**
 * Each control saves as soon as it changes. There is no separate save button, so every toggle or
 * pick leads to its own `model.save()` call.
 */
@Composable
fun WebsiteChatSettingsScreen(subtitle: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // `remember` without keys keeps the same model across recompositions, but a new one is created
    // if the screen leaves and re-enters composition.
    val model: WCModel = remember { WCModel() }
    var confirmRotate by remember { mutableStateOf(false) }
    // Re-read the Slack status each time the screen resumes.
    val resumeTick = rememberResumeTick()
    // Keyed on Unit, so the full load runs once per entry into composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    // This also runs on first composition, so entering the screen starts both `load()` and
    // `reloadSlackStatus()`; after that, only a changed tick restarts it.
    LaunchedEffect(resumeTick) { model.reloadSlackStatus() }
    // Keyed on `nav`, so the same lambda instance is reused by the Slack card and ChannelsSection
    // until the navigator changes.
    val connect: () -> Unit = remember(nav) { { nav.open("/settings?tab=integrations#slack") } }
    SettingsPage(
        title = "Website chat",
        subtitle = subtitle,
    ) {
        val settings = model.settings
        // While settings are null, three placeholder sections are drawn, and `return@SettingsPage`
        // skips every card below.
        if (settings == null) {
            // Placeholder cards while the settings load.
            for ((widths, withToggle) in listOf(
                listOf(176, 230) to false,
                listOf(140, 270) to true,
                listOf(130, 290, 170) to true,
            )) {
                SettingsSection(loading = true) { SkeletonRows(widths, withToggle) }
            }
            return@SettingsPage
        }

        // Master enable; saves on toggle.
        WCCard(title = "Enable chat widget", description = "When off, the widget script won't respond on any site using your embed key.", header = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The order matters: `update` runs before `save` is launched, so the save sees the
                // new value. Because the save is launched on `rememberCoroutineScope`, it is
                // cancelled if the screen leaves composition.
                Switch(checked = settings.enabled, onCheckedChange = { v ->
                    model.update { js -> js.merging(mapOf("enabled" to v)) }
                    scope.launch { model.save() }
                })
                Text(if (settings.enabled) "On" else "Off", color = SettingsColors.muted)
            }
        })

        // Slack thread destination: the default channel new chats post to.
        WCCard("Slack destination", "Pick the channel where new website chats appear. Each chat is its own thread; replies in the thread go back to the visitor.", anchor = "chat-slack-destination") {
            val channels by model.channels.collectAsState()
            // The connect prompt appears only when Slack is not connected and no channel list has
            // loaded. A list that is already loaded is still shown even if `slackConnected` is
            // false.
            if (!model.slackConnected && channels == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Connect the app to choose a destination channel.", color = SettingsColors.muted, modifier = Modifier.weight(1f))
                    TextButton(onClick = connect) { Text(if (settings.slackTeamId != null) "Reconnect" else "Connect Slack") }
                }
            } else if (channels == null || channels?.isEmpty() == true) {
                Text("No channels found. Invite your Slack bot into a channel so it can post, then refresh.", color = SettingsColors.muted)
                TextButton(onClick = { scope.launch { model.loadChannels() } }) { Text("Refresh", color = SettingsColors.accentWarm) }
            } else {
                // For `defaultChannelId` "C1" and a loaded channel named "general", the label is
                // "#general (default)". If "C1" is not in the list, it falls back to "#C1
                // (default)". A null id gives "(default: first channel)".
                val def = channels.orEmpty().firstOrNull { it.id == settings.defaultChannelId }
                val label = if (settings.defaultChannelId == null) "(default: first channel)"
                            else "#${ def?.name ?: settings.defaultChannelId } (default)"
                SlackChannelPicker(label, channels.orEmpty(), settings.defaultChannelId,
                    onPick = { id -> model.update { js -> js.merging(mapOf("defaultChannelId" to id)) }; scope.launch { model.save() } })
            }
        }

        // Channels + routes.
        ChannelsSection(model, connect)

        // Open hours.
        HoursSection(model)

        // Display, where the bubble sits.
        WCCard("Display", "How the widget looks and where it lives on the page.", anchor = "chat-display") {
            // The brand, welcome message, bubble and its place along the page's edges.
            WelcomeSectionContent(model, settings, scope)
            // The stored values are "bottom-right" and "bottom-left", and the visible labels map
            // onto them.
            SettingsSelect("Position", listOf(SelectOption("bottom-right", "Bottom right"), SelectOption("bottom-left", "Bottom left")),
                settings.position, false) { p -> model.update { js -> js.merging(mapOf("position" to p)) }; scope.launch { model.save() } }
            SwitchRow("Show live status dot", "Green dot next to your avatar while you're present in the tab.", settings.showPresence) {
                v -> model.update { js -> js.merging(mapOf("showPresence" to v)) }; scope.launch { model.save() } }
        }

        // Snippet.
        val onRotate = remember { { confirmRotate = true } }
        SnippetSection(model, onRotate)
    }

    // The alert sits outside the SettingsPage content, so it is composed even while settings are
    // still loading. On confirm, the alert is closed first and then `rotateWidgetKey` is launched;
    // dismissing only closes it.
    SettingsAlert(open = confirmRotate,
        title = "Rotate the embed key?", description = "Sites using the current snippet will stop working until you update them.",
        confirmLabel = "Rotate key", onDismiss = { confirmRotate = false },
        onConfirm = { confirmRotate = false; scope.launch { rotateWidgetKey(model) } })
}

// ── Select field + chat popup picker
// ────────────────────────────────────────────

@Composable
internal fun WCSelectField(
    options: List<PickerOption>,
    selectedId: String,
    placeholder: String,
    noun: String = "option",
    onOpen: (() -> Unit)? = null,
    onSelect: (String) -> Unit,
) {
    // Local to each field instance; the picker opens on tap and is closed by the picker's dismiss
    // callback.
    var open by remember { mutableStateOf(false) }
    // If `selectedId` matches no option, `selected` is null. The field then shows the placeholder
    // in the secondary colour, with no icon or avatar.
    val selected = options.firstOrNull { it.id == selectedId }
    Box {
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .height(42.dp)
                    .clip(capsule)
                    .background(SettingsTheme.control)
                    .border(1.dp, SettingsTheme.controlBorder, capsule)
                    .tap {
                        // The optional `onOpen` runs on every tap, before the picker is marked
                        // open.
                        onOpen?.invoke()
                        open = true
                    }
                    .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selected != null) {
                // people and options with an avatar show the avatar, the rest their icon
                if (!selected.isPerson && selected.avatarUrl == null) {
                    selected.icon?.let { IconView(it, 14.dp, tint = Palette.secondary) }
                } else {
                    Avatar(selected.label, selected.avatarUrl, 22.dp)
                }
            }
            Text(
                selected?.label ?: placeholder,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Type.sans(15.sp, color = if (selected == null) Palette.secondary else Palette.ink),
            )
            IconView(Icon.chevronDown, 14.dp, tint = Palette.secondary)
        }
        // The picker gets the single current id as its selection. `onPick` calls `onSelect` only
        // when the picked id differs, so re-choosing the current option does nothing.
        GlassPicker(
            open,
            { open = false },
            options,
            setOf(selectedId),
            noun = noun,
            onPick = { if (it.id != selectedId) onSelect(it.id) },
        )
    }
}

/** Maps a chat colour (hex or named) to its dot colour; unknown names get a faded secondary. */
@Composable
internal fun dotColor(name: String): Color =
    SettingsTheme.hex(name)
        ?: when (name) {
            "blue" -> SettingsTheme.hex("#DCE8F0")!!
            "green" -> SettingsTheme.success
            "yellow" -> SettingsTheme.hex("#F5EBC8")!!
            "orange" -> SettingsTheme.hex("#FBE4D8")!!
            "red" -> SettingsTheme.hex("#F5D5CE")!!
            "indigo", "violet" -> SettingsTheme.hex("#E5E0EE")!!
            "pink" -> SettingsTheme.hex("#EAD8E5")!!
            "teal" -> SettingsTheme.hex("#D5E5E5")!!
            "darkgray" -> Palette.secondary.copy(alpha = 0.6f)
            else -> Palette.secondary.copy(alpha = 0.4f)
        }
