/*
 * A Compose screen that loads notification preferences from the server, shows them as rows nested
 * event → channel → account, and writes each change back. The top-level composable holds all
 * shared state: preference rows, accounts by channel, loading, expanded row keys, a saving flag
 * and the device's push permission. The local functions write and reset launch coroutines that PUT
 * or DELETE and then hand the server's reply to apply, so rows change only from server responses
 * and never optimistically. PrefRow reads that state to work out a scope's effective and own
 * values and renders one DeliveryChip per delivery.
 */
package company.thetool.everything.features.settings

import android.app.Activity
import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

@Composable
fun NotificationsSettingsScreen(backTitle: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Replaced wholesale by apply and empty until the first load succeeds, which also keeps "Reset
    // all" hidden.
    var rows by remember { mutableStateOf<List<NotifPrefRow>>(emptyList()) }
    // Maps a channel name to its account objects, filled once from the "accounts" object of the
    // initial GET.
    var accounts by remember { mutableStateOf<Map<String, List<SJ>>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    // Holds scope keys of open rows; an account row under a channel shows only while both the
    // event key and that channel key are in this set.
    var expanded by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Set true when a request starts and false after it ends, success or failure; it disables
    // chips and reset controls meanwhile.
    var saving by remember { mutableStateOf(false) }

    val resumeTick = rememberResumeTick()
    // Read synchronously so the first frame already shows the current permission.
    var pushOn by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // Re-check whenever the screen resumes.
    LaunchedEffect(resumeTick) {
        pushOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // Rebuilds the whole row list from the reply's "preferences" array rather than merging into
    // the old list.
    fun apply(json: SJ) {
        rows = json["preferences"].array.map { NotifPrefRow(it) }
    }

    // A missing channel or account is sent as "*"; the delivery name itself is the map key, so a
    // chip for delivery D sends D with true, false or null, where null asks the server to drop
    // this scope's own value.
    fun write(s: NotifScope, delivery: String, value: Boolean?) {
        scope.launch {
            saving = true
            try {
                val json = SettingsHTTP.put(
                    "/api/notifications/preferences",
                    mapOf(
                        "event_key" to s.event,
                        "channel" to (s.channel ?: "*"),
                        "account_id" to (s.accountId ?: "*"),
                        delivery to value,
                    ),
                )
                // On failure rows keep their previous content, so the chip simply stays in its old
                // state after the error toast.
                apply(json)
            } catch (e: Exception) {
                SettingsToaster.error(e, "Could not save")
            }
            saving = false
        }
    }

    // A null scope sends {"all": true} to clear every preference; otherwise the body names one
    // scope with the same "*" rules as write.
    fun reset(s: NotifScope?) {
        scope.launch {
            saving = true
            val body = s?.let {
                mapOf(
                    "event_key" to it.event,
                    "channel" to (it.channel ?: "*"),
                    "account_id" to (it.accountId ?: "*"),
                )
            } ?: mapOf("all" to true)
            try {
                apply(SettingsHTTP.delete("/api/notifications/preferences", body))
            } catch (e: Exception) {
                SettingsToaster.error(e, "Could not reset")
            }
            saving = false
        }
    }

    // Start padding is 16 + indent × 18 dp, e.g. 52 dp at indent 2; nested rows also get the
    // tinted background.
    @Composable
    fun PrefRow(
        label: String,
        detail: String? = null,
        scope: NotifScope,
        event: NotifEvent,
        indent: Int,
        expandable: Boolean,
    ) {
        // resolved drives each chip's on/off state, while inherited is only compared against when
        // a chip is tapped.
        val resolved = NotifCatalog.resolve(rows, scope)
        val inherited = NotifCatalog.inherited(rows, scope)
        // The row this scope owns, if any, as opposed to values inherited from above.
        val owned = rows.firstOrNull { it.matches(scope) }
        // An owned row whose deliveries are all null counts as not customized, so no reset button
        // appears for it.
        val customized = NotifCatalog.deliveries.any { owned?.value(it) != null }
        val isOpen = expanded.contains(scope.key)
        // Turns the chevron from 0° to 90° while the row is open.
        val chevron by animateFloatAsState(if (isOpen) 90f else 0f, Motion.fold(), label = "chev")

        Column(
            Modifier.fillMaxWidth().background(if (indent > 0) Palette.oat.copy(alpha = 0.35f) else Color.Transparent)
                .padding(start = (16 + indent * 18).dp, end = 10.dp, top = 11.dp, bottom = 11.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The click handler adds scope.key to expanded or removes it, with a selection
                // haptic.
                Row(Modifier.weight(1f).tap(expandable, false, 1f) { Haptic.selection(); expanded = if (isOpen) expanded - scope.key else expanded + scope.key },
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Non-expandable rows keep the chevron at zero alpha instead of dropping it,
                    // so labels stay aligned across rows.
                    IconView(
                        Icon.chevronRight, size = 13.dp,
                        modifier = Modifier.padding(top = 3.dp).rotate(chevron)
                            .alpha(if (expandable) 1f else 0f),
                        tint = Palette.secondary,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Only top-level event rows are bold.
                        Text(label, style = Type.sans(14.sp, if (indent == 0) FontWeight.SemiBold else FontWeight.Normal, Palette.ink))
                        if (detail != null) {
                            Text(detail, style = Type.sans(12.sp, color = Palette.secondary, lineHeight = 16.sp))
                        }
                    }
                }
                // Reset appears only once this scope owns a setting.
                if (customized) {
                    // Calls reset for this scope alone, clearing its own values so it follows the
                    // setting above again; disabled while saving.
                    Box(
                        Modifier.size(30.dp).tap(!saving) { reset(scope) }
                            .semanticsLabel("Follow the setting above"),
                        contentAlignment = Alignment.Center,
                    ) { IconView(SG.rotateCcw, size = 13.dp, tint = Palette.secondary) }
                }
            }

            // The 19 dp start inset is the 13 dp chevron plus the 6 dp spacing, lining the chips
            // up under the label.
            SettingsFlow(6.dp, modifier = Modifier.padding(start = 19.dp)) {
                for (delivery in NotifCatalog.deliveries) {
                    // Only an explicit true counts as on; a missing or null entry shows as off.
                    val on = resolved[delivery] == true
                    // Unavailable deliveries are drawn at half opacity, but the chip's tap depends
                    // only on saving.
                    DeliveryChip(delivery, on, NotifCatalog.available(event, delivery), saving) {
                        val next = !on
                        // A value matching what is inherited clears this scope's own setting.
                        write(scope, delivery, if (owned != null && inherited[delivery] == next) null else next)
                    }
                }
            }
        }
    }

    // Runs once per composition of the screen; SettingsSession.load is called before the fetch.
    LaunchedEffect(Unit) {
        SettingsSession.load()
        // A null result skips apply and leaves rows and accounts empty, yet loading still becomes
        // false so the page renders.
        SettingsHTTP.tryGet("/api/notifications/preferences")?.let { raw ->
            apply(raw)
            val byId = mutableMapOf<String, List<SJ>>()
            // Each key of the "accounts" object becomes a channel key, with its value taken as an
            // array.
            raw["accounts"].obj.entries.forEach { byId[it.key] = it.value.array }
            accounts = byId
        }
        loading = false
    }

    SettingsPage("Notifications", backTitle) {
        // Shown only once preferences exist; reset(null) clears every scope.
        if (rows.isNotEmpty()) {
            SettingsButton(
                "Reset all",
                SG.rotateCcw,
                SettingsButtonKind.Ghost,
                disabled = saving,
                modifier = Modifier.padding(horizontal = 12.dp),
                onClick = { reset(null) },
            )
        }
        if (loading) {
            // Placeholder sections while the first load is running.
            SettingsLoadingSection(rows = 2)
            SettingsLoadingSection(rows = 5)
        } else {
            SettingsSection(footer = "push-device") {
                SettingsGroupStaticCard {
                    // With permission granted, a tap opens the system's notification settings for
                    // this app, where it can be turned off; without it, the permission is
                    // requested when the context is an Activity. pushOn refreshes on resume after
                    // returning.
                    SettingsToggleRow(
                        icon = SG.bell,
                        title = "Allow notifications",
                        pickerValue = pushOn,
                        enabled = true,
                        onClick = {
                            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                                val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                                // A failure to start the settings activity is swallowed, leaving
                                // the toggle unchanged.
                                runCatching { context.startActivity(intent) }
                            } else {
                                (context as? Activity)?.let { NotificationPermission.ensure(it) }
                            }
                        },
                        onPickerChange = {
                            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                                (context as? Activity)?.let { NotificationPermission.ensure(it) }
                            }
                        },
                    )
                }
            }

            // Groups follow NotifCatalog.groups order; within each, events are limited to that
            // group and hidden when staff-only unless the session is staff.
            for (group in NotifCatalog.groups) {
                val events = NotifCatalog.events
                    .filter { it.group == group }
                    .filter { SettingsSession.isStaff || !it.staffOnly }
                // Skipping here avoids rendering an empty section.
                if (events.isEmpty()) continue

                SettingsSection {
                    // Rows nest by indentation: event → channel → account.
                    SettingsGroupCard {
                        for (event in events) {
                            PrefRow(
                                label = event.label, detail = event.detail,
                                scope = NotifScope.event(event.key),
                                event = event,
                                indent = 0,
                                expandable = NotifPrefScope.hasChannel(event.scopes) || NotifPrefScope.hasAccount(event.scopes),
                            )
                            // An event's channel rows show while it is expanded, a channel's account rows while that channel is.
                            if (NotifPrefScope.hasChannel(event.scopes) && NotifScope.event(event.key).key in expanded) {
                                // One row per entry of NotifPrefScope.channels; it is expandable
                                // only if the event is also scoped by account.
                                for (channel in NotifPrefScope.channels) {
                                    PrefRow(
                                        label = channel.capitalize(),
                                        scope = NotifScope.channel(event.key, channel),
                                        event = event,
                                        indent = 1,
                                        expandable = NotifPrefScope.hasAccount(event.scopes),
                                    )
                                    if (NotifPrefScope.hasAccount(event.scopes) && NotifScope.channel(event.key, channel).key in expanded) {
                                        // Accounts are looked up by channel name; a channel with
                                        // no entry in the map shows no account rows.
                                        for (acct in accounts[channel].orEmpty()) {
                                            // Falls back to "account" when the username is empty.
                                            PrefRow(
                                                label = acct["username"].str.ifEmpty { "account" },
                                                scope = NotifScope.account(event.key, channel, acct["id"].str),
                                                event = event,
                                                indent = 2,
                                                expandable = false,
                                            )
                                        }
                                    }
                                }
                            } else if (NotifPrefScope.hasAccount(event.scopes) && NotifScope.event(event.key).key in expanded) {
                                // Events scoped by account but not by channel list only email
                                // accounts, one level deep, under the "email" channel, while open.
                                for (acct in accounts["email"].orEmpty()) {
                                    // The scope is built under the "email" channel even though no
                                    // channel row is shown for it.
                                    PrefRow(
                                        label = acct["username"].str.ifEmpty { "account" },
                                        scope = NotifScope.account(event.key, "email", acct["id"].str),
                                        event = event,
                                        indent = 1,
                                        expandable = false,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one delivery as a capsule with an icon, a label and a status dot, tinted green when on;
 * label is the delivery key, displayed through NotifCatalog.labels or as the key itself when
 * absent.
 */
@Composable
internal fun DeliveryChip(
    label: String, on: Boolean, available: Boolean, saving: Boolean,
    onClick: () -> Unit,
) {
    val tint = if (on) Palette.ink else Palette.secondary
    // Taps run a selection haptic and onClick unless saving; the accessibility label reads the
    // display name followed by "on" or "off".
    Row(
        Modifier.height(30.dp).alpha(if (available) 1f else 0.5f)
            .background(
                if (on) SettingsTheme.success.copy(alpha = 0.12f) else Palette.oat.copy(alpha = 0.7f),
                capsule,
            )
            .border(0.75.dp, if (on) SettingsTheme.success.copy(alpha = 0.35f) else Color.Transparent, capsule)
            .tap(!saving, false) { Haptic.selection(); onClick() }
            .padding(horizontal = 10.dp)
            .semanticsLabel("${NotifCatalog.labels[label] ?: label} ${if (on) "on" else "off"}"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconView(NotifCatalog.icon(label), size = 13.dp, tint = tint)
        Text(NotifCatalog.labels[label] ?: label, style = Type.sans(12.sp, FontWeight.Medium, tint))
        // Filled green when on and a faint ink dot when off.
        Box(Modifier.size(7.dp).background(
            if (on) SettingsTheme.success else Palette.ink.copy(alpha = 0.2f), CircleShape,
        ))
    }
}
