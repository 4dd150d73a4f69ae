/*
 * Builds the settings screen for the website chat feature: an on/off switch, an editable grouped
 * list of chats, and pickers for the default chat and default group. WebsiteChatSettingsScreen
 * collects the view model's three state flows, triggers the initial load, and passes plain values
 * plus view model method references into WebsiteChatSettingsContent. The content derives the
 * switch state and default selections from the single public config record. It drops trashed
 * groups and chats before anything is shown. Every edit goes back through a callback, so changes
 * appear only after the view model's flows emit new values.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** In-app settings for the website chat feature flag, group + chat display order, and per-chat colour. */
@Composable
fun WebsiteChatSettingsScreen(
    viewModel: WebsiteChatSettingsViewModel,
    modifier: Modifier = Modifier,
) {
    // Each collected value recomposes the screen when its flow emits, which is how edits made
    // through the callbacks below come back into the UI.
    val publicConfig by viewModel.publicConfig.collectAsState()
    val allChats by viewModel.allChats.collectAsState()
    val groups by viewModel.groups.collectAsState()
    // Keyed on Unit, so load runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    WebsiteChatSettingsContent(
        publicConfig = publicConfig,
        allChats = allChats,
        groups = groups,
        onSetFeatureEnabled = viewModel::setFeatureEnabled,
        onSetDefaultChat = viewModel::setDefaultChat,
        onSetDefaultGroup = viewModel::setDefaultGroup,
        onSetChatColor = viewModel::setChatColor,
        onCreateGroup = viewModel::createGroup,
        onRenameGroup = viewModel::renameGroup,
        onUpdateGroupLabel = viewModel::updateGroupLabel,
        onDeleteGroup = viewModel::deleteGroup,
        onPersistFullOrder = viewModel::persistFullOrder,
        onSetHideTimestamps = viewModel::setHideTimestamps,
        modifier = modifier,
    )
}

/**
 * Stateless renderer: it holds no state of its own and reads only its parameters, reporting every
 * change through the on* callbacks.
 */
@Composable
fun WebsiteChatSettingsContent(
    publicConfig: SettingRecord?,
    allChats: List<ChatRecord>,
    groups: List<ChatGroupRecord>,
    onSetFeatureEnabled: (Boolean) -> Unit,
    onSetDefaultChat: (String?) -> Unit,
    onSetDefaultGroup: (String?) -> Unit,
    onSetChatColor: (String, String?) -> Unit,
    onCreateGroup: (String) -> Unit,
    onRenameGroup: (String, String) -> Unit,
    onUpdateGroupLabel: (String, String?) -> Unit,
    onDeleteGroup: (String) -> Unit,
    onPersistFullOrder: (groups: List<ChatGroupRecord>, chatIds: List<String>) -> Unit,
    onSetHideTimestamps: (String, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The switch is on only when the config record exists, is active, and its JSON value is a
    // boolean primitive. For example, active with value true gives true, but inactive with value
    // true gives false. A primitive that is not a boolean gives null from booleanOrNull and falls
    // back to false.
    val enabled = publicConfig?.takeIf { it.active }?.value?.jsonPrimitive?.booleanOrNull ?: false
    // An inactive record yields no default, even if it still carries a chat id; the same holds for
    // the group id below.
    val defaultChat = publicConfig?.takeIf { it.active && it.chatId != null }?.chatId
    val defaultGroup = publicConfig?.takeIf { it.active && it.groupId != null }?.groupId
    // Trashed items are filtered once here, so they are absent from the grouped list and from both
    // default pickers.
    val activeChats = allChats.filter { !it.isTrashed }
    val activeGroups = groups.filter { !it.isTrashed }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 17.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            Text(
                "Website chat",
                style = Type.serif(22.sp, FontWeight.Medium),
                color = SettingsTheme.fg,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            )
        }
        item {
            SettingsRow(
                title = "Enable feature",
                subtitle = "Show chats on your public website",
                trailing = {
                    GlassSwitch(
                        on = enabled,
                        onChange = { v -> onSetFeatureEnabled(v) },
                    )
                },
            )
            Spacer(Modifier.height(12.dp))
        }

        // groups + chats in display order
        item { SettingsSectionLabel("Groups & chats") }
        // The empty message shows only when there are no active groups and no active chat lacks a
        // group. Two active chats that both carry a group id, with every group trashed, still
        // produce "No chats yet".
        if (activeGroups.isEmpty() && activeChats.none { it.groupId == null }) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No chats yet",
                        style = Type.sans(13.sp),
                        color = SettingsTheme.fgMuted,
                    )
                }
            }
        }
        // Called directly in the list builder rather than wrapped in item, so it adds its own
        // entries between the section label and the default chat section. Chat colours are
        // resolved through dotColor, the same as in the default chat picker.
        WCGroupedEditableList(
            groups = activeGroups,
            chats = activeChats,
            colorFor = { chat -> dotColor(chat.color) },
            onPersistFullOrder = onPersistFullOrder,
            onRenameGroup = onRenameGroup,
            onCreateGroup = onCreateGroup,
            onUpdateGroupLabel = onUpdateGroupLabel,
            onDeleteGroup = onDeleteGroup,
            onSetHideTimestamps = onSetHideTimestamps,
        )

        // default chat
        item { SettingsSectionLabel("Default chat") }
        item {
            // The option label uses the chat's custom label when present, otherwise its title. A
            // missing default is passed as an empty id so the "None" placeholder shows. onSelect
            // turns an empty id back into null, which clears the default.
            WCSelectField(
                options =
                    activeChats.map { chat ->
                        PickerOption(id = chat.id, label = chat.customLabel ?: chat.title, color = dotColor(chat.color))
                    },
                selectedId = defaultChat ?: "",
                placeholder = "None",
                noun = "Default chat",
                onOpen = null,
                onSelect = { id -> onSetDefaultChat(id.takeIf { it.isNotEmpty() }) },
            )
        }

        // default group
        item { SettingsSectionLabel("Default group") }
        item {
            // Group options carry only an id and label, so unlike chat options they show no colour
            // dot.
            WCSelectField(
                options =
                    activeGroups.map { g ->
                        PickerOption(id = g.id, label = g.label)
                    },
                selectedId = defaultGroup ?: "",
                placeholder = "None",
                noun = "Default group",
                onOpen = null,
                onSelect = { id -> onSetDefaultGroup(id.takeIf { it.isNotEmpty() }) },
            )
        }
    }
}
