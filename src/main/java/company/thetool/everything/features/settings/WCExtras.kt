package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

// The website chat pieces the WCModel screens call beside the model itself.

/** A teammate offered by the chat's routing and booking pickers. */
data class WCMember(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val email: String = "",
    val first_name: String = "",
    val display_name: String = name,
)

/** A Slack channel the chat bot can post to. */
data class WCSlackChannel(val id: String, val name: String, val isPrivate: Boolean = false)

/** A value saved under one settings key. */
class JsonValue(val value: Any?)

/** An assignment mode of a chat channel, with the note shown under the picker. */
internal data class AssignmentMode(val value: String, val label: String, val hint: String)

internal val ASSIGNMENT_MODES = listOf(
    AssignmentMode("default_user", "Single responder", "Every chat on this channel goes to the same teammate."),
    AssignmentMode("round_robin", "Round-robin", "Chats rotate through a pool of teammates."),
)

/** A choice of a plain select: the stored [value] and the shown [label]. */
internal data class SelectOption(val value: String, val label: String)

/** The colours the chat screen names beside [SettingsTheme]. */
internal object SettingsColors {
    val muted: Color @Composable get() = Palette.secondary
    val accentWarm: Color @Composable get() = SettingsTheme.attentionInk
}

// The settings fields the in-app chat screen reads straight from the settings object.
internal val SJ.enabled: Boolean get() = this["enabled"].isTrue
internal val SJ.slackTeamId: String? get() = this["slackTeamId"].text ?: this["slack_team_id"].text
internal val SJ.defaultChannelId: String? get() = this["defaultChannelId"].text
internal val SJ.position: String get() = this["position"].string ?: "bottom-right"
internal val SJ.showPresence: Boolean get() = this["showPresence"].isTrue

/** Saves one key. */
internal suspend fun WCModel.patch(key: String, value: JsonValue) = patch(mapOf(key to value.value))

/** Saves one key. */
internal suspend fun WCModel.update(key: String, value: Any?) = patch(mapOf(key to value))

/** Clears one key on the server. */
internal suspend fun WCModel.clear(key: String) = patch(mapOf(key to null))

/** Changes the settings locally; [save] sends them. */
internal fun WCModel.update(change: (SJ) -> SJ) {
    settings = settings?.let(change)
}

/** Sends the whole local settings object. */
internal suspend fun WCModel.save() {
    val current = settings ?: return
    patch(current.obj.mapValues { it.value.element })
}

/** Re-reads the Slack channel list even when one is loaded. */
internal suspend fun WCModel.syncSlackChannels() {
    slackChannels = null
    loadSlackChannels()
}

/** Re-reads the Slack channel list and hands it to [WCModel.channels]. */
internal suspend fun WCModel.loadChannels() {
    syncSlackChannels()
    channels.value = slackChannels
}

internal suspend fun WCModel.setBubbleImageId(id: String) = patch(mapOf("bubble_icon" to id))

internal suspend fun saveChannelRouting(model: WCModel, id: String, updates: Map<String, Any?>) =
    model.patchChannel(id, updates)

internal suspend fun createChannel(model: WCModel, name: String, color: String): String? =
    model.createChannel(name, color)

internal suspend fun deleteChannel(model: WCModel, id: String) = model.deleteChannel(id)

/** The Slack destination picker of the chat screen. */
@Composable
internal fun SlackChannelPicker(label: String, channels: List<WCSlackChannel>, selectedId: String?, onPick: (String) -> Unit) {
    WCSelectField(
        options = slackOptions(channels, selectedId, null),
        selectedId = selectedId.orEmpty(),
        placeholder = label,
        noun = "channel",
        onSelect = onPick,
    )
}

/** [WCSelectField] as the routing blocks call it: [onChange] gets the picked id. */
@Composable
internal fun WCSelectField(
    options: List<PickerOption>,
    value: String,
    placeholder: String,
    title: String? = null,
    subtitle: String? = title,
    onChange: (String) -> Unit,
) {
    WCSelectField(options, value, placeholder, noun = subtitle ?: "option", onSelect = onChange)
}

/** A plain select over [SelectOption]s. */
@Composable
internal fun SettingsSelect(label: String, options: List<SelectOption>, value: String, disabled: Boolean = false, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = Type.sans(14.sp, color = Palette.ink))
        SettingsSelect(options.map { PickerOption(it.value, it.label) }, value, label = label, disabled = disabled, onSelect = onChange)
    }
}

/** Placeholder lines in a loading card: one grey bar per width, and a switch-sized pill. */
@Composable
internal fun SkeletonRows(widths: List<Int>, withToggle: Boolean) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            widths.forEach { w ->
                Box(Modifier.width(w.dp).height(12.dp).clip(capsule).background(Palette.oat))
            }
        }
        if (withToggle) Box(Modifier.size(44.dp, 26.dp).clip(capsule).background(Palette.oat))
    }
}

/** A member's avatar: the photo when there is one, else the initials. */
@Composable
internal fun TTMemberAvatar(name: String, size: Dp, photo: String?) {
    Avatar(name, photo, size)
}

/** A preset bubble glyph by its name, or the custom image's mark; [exact] draws it in ink. */
@Composable
internal fun BubbleIcon(name: String, exact: Boolean, size: Dp) {
    val tint = if (exact) Palette.ink else Palette.secondary
    val preset = BubbleIcon.entries.firstOrNull { it.name == name }
    if (preset != null) BubbleGlyph(preset, size, tint) else IconView(SG.image, size, tint = tint)
}

/** A number pill edited in place, with its [suffix] and the allowed [range] as a note. */
@Composable
internal fun PillEditor(value: String, range: String, suffix: String, onChange: (String) -> Unit) {
    var draft by remember(value) { mutableStateOf(value) }
    // Leaving the page while typing takes no focus away, so a changed draft is saved then too.
    val latestSave = rememberUpdatedState { if (draft != value) onChange(draft) }
    DisposableEffect(Unit) { onDispose { latestSave.value() } }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.clip(capsule).background(SettingsTheme.control).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                draft,
                { draft = it.filter(Char::isDigit) },
                Modifier.width(48.dp).onFocusChanged { if (!it.isFocused && draft != value) onChange(draft) },
                singleLine = true,
                textStyle = Type.sans(14.sp, color = Palette.ink),
            )
            Spacer(Modifier.width(4.dp))
            Text(suffix, style = Type.sans(13.sp, color = Palette.secondary))
        }
        Text(range, style = Type.sans(12.sp, color = Palette.secondary))
    }
}
