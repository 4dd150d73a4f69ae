/*
 * Builds the detail screen for each integration. Most screens keep their state in remembered
 * holders: status, a loaded flag, busy flags, and dialog and confirm flags. A LaunchedEffect fills
 * them, and the holders are handed by reference to helpers that do the network work and write
 * results back. IntegrationFrame draws the shared header and shows a skeleton until the screen's
 * loaded flag turns true, then runs the body. A disconnect takes two steps: DisconnectButton only
 * raises a confirm flag, and DisconnectAlert clears it and runs the disconnect. The Google Ads
 * picker and refresh functions reload the status and reopen the account list.
 */
package company.thetool.everything.features.settings

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import company.thetool.everything.data.AppSession
import company.thetool.everything.linkedin.LinkedInSession
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The detail views IntegrationDetailView opens, one per integration id. Each reads its status from
// the product API and runs its connect, sync and disconnect through the pieces beside it.

/** Logo, name, connected state and description of one integration, then its body. */
@Composable
private fun IntegrationFrame(
    id: String,
    connected: Boolean,
    loaded: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // An id the registry doesn't know still renders: the header falls back to the generic plug
    // icon, the raw id as its name, no tint and no description paragraph.
    val integration = SettingsIntegration.find(id)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        DetailHeader(integration?.icon ?: SG.plug, integration?.name ?: id, connected, integration?.tint) {
            // Unspecified leaves the text at its default colour, so only the connected state is
            // tinted with the success colour.
            MSText(if (connected) "Connected" else "Not connected", color = if (connected) SettingsTheme.success else androidx.compose.ui.graphics.Color.Unspecified)
            integration?.let { MSPara(it.description, top = 4) }
        }
        // Until loaded is true a skeleton replaces the body, so content never reads a status that
        // hasn't arrived; callers derive connected from that null status, so the header reads "Not
        // connected" during loading.
        if (!loaded) IntegrationsDetailSkeleton(showLogo = false) else content()
    }
}

/** The red Disconnect button; it only opens the confirmation ([confirm]). */
@Composable
private fun DisconnectButton(disconnecting: MutableState<Boolean>, confirm: MutableState<Boolean>) {
    // The button's busy spinner follows the disconnect job, but a tap only raises the confirmation
    // flag; the disconnect itself runs from DisconnectAlert's run callback.
    MSButton(label = "Disconnect", icon = SettingsIconSet.unplug, kind = SettingsButtonKind.Destructive, busy = disconnecting.value) {
        confirm.value = true
    }
}

/** Confirmation before a disconnect; [run] does the disconnect. */
@Composable
private fun DisconnectAlert(name: String, open: MutableState<Boolean>, run: () -> Unit) {
    // Dismiss and confirm both clear the open flag first; confirm then calls run, so the alert is
    // gone before the launched disconnect starts.
    SettingsAlert(
        open = open.value,
        title = "Disconnect $name?",
        message = "Everything stops syncing with $name until you connect it again.",
        confirmLabel = "Disconnect",
        onDismiss = { open.value = false },
        onConfirm = {
            open.value = false
            run()
        },
    )
}

/** A Gmail or Outlook panel: connect (for Outlook, also through an IT admin); once connected its mailboxes, each
 *  warmed up or disconnected, a reconnect when the provider asks for one, and adding a mailbox or syncing now. */
@Composable
internal fun MailboxPanel(provider: MailProvider) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val prefs = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    val adminConsentOpen = remember { mutableStateOf(false) }
    // Holds the id of the account being removed, or "all", which marks every account's button busy
    // at once.
    val disconnectingId = remember { mutableStateOf<String?>(null) }
    // Starts from a non-null value, so the rule lookup below can index it directly before the
    // warmup load has finished.
    val warmup = remember { mutableStateOf(SJ.NULL) }
    val warmupLoading = remember { mutableStateOf(false) }
    // Loaded again when the app comes back, as from the provider's sign-in page.
    LaunchedEffect(provider, rememberResumeTick()) {
        // Mailboxes load before warmup rules; runCatching keeps a warmup failure inside the
        // effect, so the mailbox status already loaded stays on screen.
        loadMailboxes(provider, status, prefs, loaded)
        runCatching { loadMailboxWarmup(warmup, warmupLoading) }
    }
    // A missing status falls back here, so "connected" reads false and the connect buttons show.
    val s = status.value ?: SJ.NULL
    val connected = s["connected"].isTrue
    IntegrationFrame(provider.raw, connected, loaded.value) {
        if (!connected) {
            // The admin-consent flag is passed down so the Outlook buttons can open the alert at
            // the bottom of this panel.
            SettingsFlow { ConnectMailboxButtons(provider, nav, adminConsentOpen) }
        } else {
            s["email"].text?.let { MSText(it) }
            s["syncedAt"].date?.let { MSText("Synced ${SettingsFormat.ago(it)}", size = 12.sp) }
            // The reconnect button sits above the account list whenever the provider reports
            // needsReconnect.
            if (s["needsReconnect"].isTrue) ReconnectOutlookButton(nav, provider)
            // Uses ownAccounts when that list is non-empty, else every account; with ownAccounts
            // empty and two entries under accounts, both get rows.
            val own = (s["ownAccounts"].array.ifEmpty { s["accounts"].array }).map { MailAccount(it["id"].str, it["email"].str) }
            own.forEach { acct ->
                MSInfoLine(acct.email, s["accounts"].array.firstOrNull { it["id"].str == acct.id }?.get("status")?.text)
                // Matches on provider and account id together, so a rule for the same account id
                // under the other provider is not picked up.
                val rules = warmup.value["mailboxes"].array.firstOrNull { it["provider"].str == provider.raw && it["account_id"].str == acct.id }
                // The subtitle shows only for an enabled rule: the day number comes from
                // started_on, and the daily limit from WarmupMath's fixed start, increase and
                // target for that day.
                SettingsToggleRow(
                    "Warm up ${acct.email}",
                    rules?.takeIf { it["enabled"].isTrue }?.let { r ->
                        val day = WarmupMath.day(r["started_on"].str)
                        "Day $day · ${WarmupMath.limit(WarmupMath.START, WarmupMath.INCREASE, WarmupMath.TARGET, day)} emails a day"
                    },
                    checked = rules?.get("enabled")?.isTrue == true, saving = warmupLoading.value,
                ) { on ->
                    val next = mapOf("enabled" to on, "start" to WarmupMath.START, "increase" to WarmupMath.INCREASE, "target" to WarmupMath.TARGET)
                    // Every toggle posts the same constant ramp values together with the new
                    // enabled flag; the warmup holder and loading flag are passed so the result
                    // can be shown.
                    scope.launch { saveMailboxWarmup(next, provider.raw, acct, warmup, warmupLoading) }
                }
                SettingsButton("Disconnect ${acct.email}", kind = SettingsButtonKind.Ghost,
                    busy = disconnectingId.value == acct.id || disconnectingId.value == "all") {
                    // The whole own list goes along with the chosen account, together with the
                    // holders the status reload needs.
                    scope.launch { disconnectMailbox(own, acct, provider, disconnectingId, status, prefs, loaded) }
                }
            }
            // Add and sync receive the same status, prefs and loaded holders, so a sync can
            // refresh the panel in place.
            SettingsFlow { AddAndSyncMailboxButtons(provider, nav, scope, syncing, status, prefs, loaded) }
        }
    }
    // A single acknowledgement: both dismiss and OK only close the alert.
    SettingsAlert(
        open = adminConsentOpen.value,
        title = "Ask your IT admin",
        message = "Your organization approves apps for Microsoft 365. Ask your IT admin to approve Everything, then connect Outlook here.",
        confirmLabel = "OK",
        onDismiss = { adminConsentOpen.value = false },
        onConfirm = { adminConsentOpen.value = false },
    )
}

/**
 * Slack's panel: the status is read once when the view enters composition; once connected it shows
 * the workspace and its buttons, and the rules section while rulesOpen is set.
 */
@Composable
internal fun SlackIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    val rulesOpen = remember { mutableStateOf(false) }
    val disconnecting = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // loaded is set only after the status is stored, so the skeleton covers the whole fetch.
        setSlackStatus(status, fetchSlackStatus())
        loaded.value = true
    }
    // A null status or a missing field both read as not connected.
    val connected = status.value?.get("connected")?.isTrue == true
    IntegrationFrame("slack", connected, loaded.value) {
        if (!connected) {
            // The effect above is keyed on Unit, so returning from the OAuth page doesn't reload
            // the status here, unlike the mailbox panel's resume key.
            SlackNotConnected { NativeOAuth.connect("slack") }
        } else {
            status.value?.get("teamName")?.text?.let { MSText("Workspace: $it") }
            SettingsFlow { SlackIntegrationButtons(scope, syncing, rulesOpen, disconnecting, status) }
            // SlackRules keeps its own remembered state, which is dropped when rulesOpen turns
            // false, so reopening the section loads the rules again.
            if (rulesOpen.value) SlackRules()
        }
    }
}

/** Slack's notification rules: each rule's event and channel, on or off, deleted; a new one for an event to a
 *  Slack or community channel. */
@Composable
private fun SlackRules() {
    val scope = rememberCoroutineScope()
    val rules = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val channels = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val community = remember { mutableStateOf<List<SJ>>(emptyList()) }
    // Starts true, so the skeleton shows until the first load finishes.
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val newChannel = remember { mutableStateOf("") }
    val newEvent = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { loadSlackRules(rules, channels, community, loading) }
    // The skeleton is drawn above whatever rules are in the list, not instead of them.
    if (loading.value) SettingsSkeleton(rows = 2)
    for (rule in rules.value) {
        val id = rule["id"].str
        // Prefers the rule's own channelName, else the name of the community channel with the
        // matching communityChannelId; with neither, the label ends in a bare "#".
        val channel = rule["channelName"].text ?: community.value.firstOrNull { it["id"].str == rule["communityChannelId"].str }?.get("name")?.text
        // A toggle saves the active flag and then reloads every list, rather than patching the one
        // rule.
        SettingsToggleRow("${rule["eventType"].str} to #${channel.orEmpty()}", checked = rule["isActive"].isTrue) { on ->
            scope.launch { setRuleActive(id, on); loadSlackRules(rules, channels, community, loading) }
        }
        // The rule leaves the list at once, before the request; the earlier list and the holder go
        // to deleteSlackRule with the rule's id.
        LinkButton("Delete rule") { val before = rules.value; rules.value = before - rule; scope.launch { deleteSlackRule(id, before, rules) } }
    }
    // The placeholder shows the event type format the rule expects.
    SettingsField("Event", newEvent.value, { newEvent.value = it }, "deal.won")
    // Each option's key carries its source, community channels first: a community channel with id
    // 7 named general becomes key "community:7" and label "#general"; a Slack one gets a "slack:"
    // prefix.
    MenuField(
        "Channel",
        community.value.map { "community:${it["id"].str}" to "#${it["name"].str}" } + channels.value.map { "slack:${it["id"].str}" to "Slack #${it["name"].str}" },
        newChannel.value,
    ) { newChannel.value = it }
    // Stays disabled until the event is non-blank and a channel is picked.
    SettingsButton("Add rule", busy = saving.value, disabled = newEvent.value.isBlank() || newChannel.value.isEmpty()) {
        scope.launch { createSlackRule(saving, newChannel, newEvent, channels, rules) }
    }
}

/**
 * Mercury's panel: a token sheet to connect; once connected, capabilities, the category source, an
 * optional direct-send limit, sync and disconnect.
 */
@Composable
internal fun MercuryIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val token = remember { mutableStateOf("") }
    // Connects to production unless the sheet's environment choice changes it.
    val environment = remember { mutableStateOf("production") }
    val connecting = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    val disconnecting = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadMercury(status)
        loaded.value = true
    }
    val connected = status.value?.get("connected")?.isTrue == true
    IntegrationFrame("mercury", connected, loaded.value) {
        if (!connected) {
            MSButton(label = "Connect Mercury", icon = SG.plug) { dialogOpen.value = true }
        } else {
            val conn = status.value ?: SJ.NULL
            conn["organizationName"].text?.let { MSText(it) }
            // Only an explicit false removes management; a missing canManage value counts as
            // allowed.
            val canManage = conn["canManage"].bool != false
            ConnectionCapabilities(conn, canManage, dialogOpen)
            // Remembered inside the connected branch, so the flag is dropped whenever the panel
            // leaves that branch.
            val savingSource = remember { mutableStateOf(false) }
            // When the status has no category_source, the row shows "everything" as the current
            // choice.
            SettingsFlow { SourceChoiceRow(conn["category_source"].text ?: "everything", canManage, scope, savingSource, status) }
            // The limit editor exists only while direct send is enabled; its draft and focus state
            // live inside this block, so turning direct send off drops any unsaved draft.
            if (conn["directSendEnabled"].isTrue) {
                val draft = remember { mutableStateOf<String?>(null) }
                val wasFocused = remember { mutableStateOf(false) }
                val saving = remember { mutableStateOf(false) }
                // Limit saves go through saveMercury with their own saving flag, apart from the
                // category source's, and reload the status afterwards.
                val onSave: (Map<String, Any>) -> Unit = { saveMercury(it, "Direct-send limit saved", scope, saving, status) }
                // MercuryDirectSendBoxContent returns a function, which is called at once inside
                // the flow.
                SettingsFlow { MercuryDirectSendBoxContent(conn["directSendLimit"].double, canManage, saving.value, draft, onSave, wasFocused)() }
            }
            SettingsFlow {
                MSButton(
                    label = "Sync transactions",
                    icon = Icon.refresh.asset,
                    kind = SettingsButtonKind.Outline,
                    busy = syncing.value,
                ) { scope.launch { mercuryIntegrationSync(syncing, status) } }
                DisconnectButton(disconnecting, confirm)
            }
        }
    }
    // The sheet is composed only while open, but the token holder lives at view level, so a closed
    // sheet reopens with the text typed before unless mercuryConnect clears it.
    if (dialogOpen.value) {
        KeySheet("Connect Mercury", "Paste an API token from Mercury's settings.", { dialogOpen.value = false }) {
            SettingsField(label = "API token", value = token.value, onValueChange = { token.value = it }, secure = true)
            SettingsFlow { MercuryEnvironmentChoices(environment.value) { environment.value = it } }
            MSButton(label = "Connect with this token", busy = connecting.value, disabled = token.value.isBlank()) {
                // The token is trimmed before connecting; the dialog, token and status holders go
                // along for the helper to update.
                scope.launch { mercuryConnect(token.value.trim(), environment.value, dialogOpen, token, status, connecting) }
            }
        }
    }
    // The alert is always composed; its visibility follows the confirm flag that DisconnectButton
    // raises.
    DisconnectAlert("Mercury", confirm) { scope.launch { mercuryDisconnect(status, disconnecting) } }
}

/**
 * LinkedIn's panel joins two settings sources: server automation settings (auto, perHour) and
 * phone-local message auto-sync read from preferences (autoSync, syncPerHour).
 */
@Composable
internal fun LinkedInIntegrationView() {
    val scope = rememberCoroutineScope()
    val auto = remember { mutableStateOf<SJ?>(null) }
    // Ten actions an hour stands until the server's actions_per_hour arrives.
    val perHour = remember { mutableFloatStateOf(10f) }
    val accounts = remember { mutableStateOf<List<SJ>?>(null) }
    val adding = remember { mutableStateOf(false) }
    val removingId = remember { mutableStateOf<String?>(null) }
    val autoSync = remember { mutableStateOf<SJ?>(linkedInAutoSettings()) }
    // Reads the stored rate, or 1 when perHour is missing; a stored perHour of 3 starts the
    // stepper at 3.0.
    val syncPerHour = remember { mutableFloatStateOf(linkedInAutoSettings()["perHour"].int?.toFloat() ?: 1f) }
    val showSync = remember { mutableStateOf(false) }
    // Follows the signed-in LinkedIn account, so the panel recomposes when sign-in on the LinkedIn
    // page changes.
    val current by LinkedInSession.account.collectAsState()
    LaunchedEffect(Unit) {
        // A failed account fetch becomes an empty list, which ends the skeleton and reads as not
        // connected.
        runCatching { refetchLinkedInSyncAccounts(accounts) }.onFailure { accounts.value = emptyList() }
        val settings = SettingsHTTP.tryGet("/api/linkedin/automation/settings")
        auto.value = settings
        // perHour changes only when the server settings include actions_per_hour.
        settings?.get("actions_per_hour")?.int?.let { perHour.floatValue = it.toFloat() }
    }
    val list = accounts.value
    // Connected means at least one syncing account; loaded means the account list has arrived,
    // even empty.
    IntegrationFrame("linkedin", !list.isNullOrEmpty(), list != null) {
        if (list.isNullOrEmpty()) MSText("No LinkedIn account syncs messages yet.")
        list.orEmpty().forEach { a ->
            SettingsLabeledRow(linkedInDisplayName(a), a["vanity"].text?.let { "linkedin.com/in/$it" }) {
                MSButton(label = "Remove", kind = SettingsButtonKind.Ghost, busy = removingId.value == a["id"].str) {
                    scope.launch { removeLinkedInSyncAccount(a, removingId, accounts) }
                }
            }
        }
        current?.let { acc ->
            if (list.orEmpty().none { it["mailboxUrn"].str == acc.mailboxUrn }) {
                // A current account with an empty name is labelled "this account".
                MSButton(label = "Allow ${acc.name.ifEmpty { "this account" }} to sync messages", icon = SG.plug, kind = SettingsButtonKind.Outline, busy = adding.value) {
                    scope.launch { addLinkedInSyncAccount(acc, adding, accounts) }
                }
            }
        } ?: MSText("Sign in to LinkedIn on the LinkedIn page to sync this phone's account.")
        SettingsDivider(0.dp)
        // The server automation settings sit between the dividers, edited through auto and
        // perHour.
        IntegrationsMessagingLinkedInColumnContent(scope, auto, perHour)
        SettingsDivider(0.dp)
        MSTextLink(if (showSync.value) "Hide message sync" else "Message sync on this phone") { showSync.value = !showSync.value }
        // The phone-local sync panel expands and collapses with the link above and keeps its state
        // holders while hidden.
        AnimatedVisibility(showSync.value) { LinkedInPanelContent(scope, autoSync, syncPerHour) }
    }
}

/** Saves one LinkedIn automation setting and keeps the shown settings in step. */
internal fun linkedInIntegrationViewUpdate(
    scope: CoroutineScope,
    auto: MutableState<SJ?>,
    perHour: androidx.compose.runtime.MutableFloatState,
    patch: Map<String, Any?>,
) {
    // Kept so a failed save can put the shown settings back.
    val before = auto.value
    // The patch is applied at once, one entry at a time: patch {actions_per_hour: 20, enabled:
    // true} over the current settings gives them both values before the server answers; with no
    // settings yet it starts from an empty map.
    auto.value = patch.entries.fold(before ?: SJ.of(emptyMap<String, Any?>())) { acc, (k, v) -> acc.with(k, v) }
    scope.launch {
        try {
            val saved = SettingsHTTP.put("/api/linkedin/automation/settings", patch)
            // The server's answer replaces the shown settings only when it is an object; otherwise
            // the patched values stay.
            if (saved.isObject) auto.value = saved
            // perHour follows whatever actions_per_hour the settings now hold.
            auto.value?.get("actions_per_hour")?.int?.let { perHour.floatValue = it.toFloat() }
        } catch (e: Exception) {
            // Any failure of the request restores the snapshot from before this patch and toasts
            // the error.
            auto.value = before
            SettingsToaster.error(e, "Could not save that")
        }
    }
}

/**
 * X's panel has no initial load; it counts as connected once a profile check has completed.
 */
@Composable
internal fun XIntegrationView() {
    val scope = rememberCoroutineScope()
    val unlocked = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val unlocking = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val profile = remember { mutableStateOf<SJ?>(null) }
    // loaded keeps its default of true, so the frame never shows a skeleton here.
    IntegrationFrame("x", profile.value != null) {
        MSText("X is read and written through your own x.com session in the Everything browser extension.")
        profile.value?.get("result")?.get("screen_name")?.text?.let { MSText("Signed in as @$it") }
        MSButton(label = "Check connection", icon = Icon.refresh.asset, kind = SettingsButtonKind.Outline, busy = busy.value) {
            scope.launch {
                busy.value = true
                // A throwing run becomes null, which leads to the "Could not reach X" toast.
                val job = runCatching { XTunnel.run("profile") }.getOrNull()
                // A profile is stored only for a job whose status is "completed"; any other job's
                // failure text comes from XTunnel.failure.
                if (job != null && job["status"].str == "completed") profile.value = job
                else SettingsToaster.error(job?.let { XTunnel.failure("X check", it) } ?: "Could not reach X")
                // runCatching keeps a failing run from skipping this reset, so the button leaves
                // its busy state.
                busy.value = false
            }
        }
        XIntegrationPinPanel(unlocked, scope, pin, unlocking)
    }
}

/**
 * Reddit's panel lists the tracked subreddits; it has no connect flow of its own.
 */
@Composable
internal fun RedditIntegrationView() {
    val subs = remember { mutableStateOf<List<SJ>?>(null) }
    LaunchedEffect(Unit) {
        subs.value = listIn(SettingsHTTP.tryGet("/api/reddit/subreddits"), "subreddits")
    }
    // The connected argument is fixed at false, so the header always reads "Not connected";
    // loading ends once the list is non-null.
    IntegrationFrame("reddit", false, subs.value != null) {
        MSText("Reddit is read and written through your own reddit.com session in the Everything browser extension.")
        val list = subs.value.orEmpty()
        if (list.isEmpty()) MSText("No subreddits tracked yet.")
        else list.forEach { MSInfoLine("r/${it["name"].str}", null) }
    }
}

/**
 * Stripe's panel: a key sheet to connect; once connected, stats, real-time sync through the
 * webhook, sync buttons and disconnect.
 */
@Composable
internal fun StripeIntegrationView() {
    val scope = rememberCoroutineScope()
    // One shared empty value seeds the status and is handed to each helper that resets it.
    val empty = SJ.NULL
    // The status is never null here, so the reads below index it without null checks.
    val status = remember { mutableStateOf(empty) }
    val webhook = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val apiKey = remember { mutableStateOf("") }
    val dialogOpen = remember { mutableStateOf(false) }
    val connecting = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf<String?>(null) }
    val disconnecting = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val settingUpWebhook = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadStripe(empty, status, webhook)
        loaded.value = true
    }
    val connected = status.value["connected"].isTrue
    IntegrationFrame("stripe", connected, loaded.value) {
        if (!connected) {
            MSButton(label = "Connect Stripe", icon = SG.plug) { dialogOpen.value = true }
        } else {
            SettingsFlow { StripeStats(status.value) }
            // Real-time sync is Stripe's webhook: setUpStripeWebhook marks it "configured"; the status reads its URL.
            if (webhook.value.isEmpty()) MSButton(label = "Enable real-time sync", icon = Icon.refresh.asset, kind = SettingsButtonKind.Outline, busy = settingUpWebhook.value) {
                scope.launch { setUpStripeWebhook(settingUpWebhook, webhook) }
            } else MSText("Real-time sync is on")
            // The copy field shows only a value starting with the https scheme, so the
            // "configured" marker shows the text line without a copy field.
            if (webhook.value.startsWith("https://")) SettingsCopyField(webhook.value)
            // StripeSyncButtons returns a function that is called at once; the disconnect flags go
            // with it so its button can raise the confirmation.
            SettingsFlow { StripeSyncButtons(status.value, scope, empty, syncing, status, webhook, disconnecting, confirm)() }
        }
    }
    if (dialogOpen.value) {
        KeySheet("Connect Stripe", "Paste a restricted or secret API key from Stripe's dashboard.", { dialogOpen.value = false }) {
            // The placeholder shows the two key prefixes the sheet expects.
            SettingsField(label = "API key", value = apiKey.value, onValueChange = { apiKey.value = it }, placeholder = "sk_live_… or rk_live_…", secure = true)
            MSButton(label = "Connect with this key", busy = connecting.value, disabled = apiKey.value.isBlank()) {
                // The helper receives the key, dialog and webhook holders as well as the status.
                scope.launch { connectStripe(connecting, apiKey, dialogOpen, empty, status, webhook) }
            }
        }
    }
    // The alert's confirm flag is raised from inside StripeSyncButtons.
    DisconnectAlert("Stripe", confirm) { scope.launch { disconnectStripe(empty, disconnecting, status) } }
}

/**
 * Green Invoice's panel connects inline with a key id and secret rather than through a sheet.
 */
@Composable
internal fun GreenInvoiceIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val keyId = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    val connecting = remember { mutableStateOf(false) }
    val disconnecting = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A null result still ends loading and reads as not connected.
        status.value = SettingsHTTP.tryGet("/api/green-invoice/status")
        loaded.value = true
    }
    val connected = status.value?.get("connected")?.isTrue == true
    IntegrationFrame("green-invoice", connected, loaded.value) {
        if (!connected) {
            SettingsField(label = "API key id", value = keyId.value, onValueChange = { keyId.value = it }, placeholder = "Key id")
            SettingsField(label = "API secret", value = secret.value, onValueChange = { secret.value = it }, placeholder = "Secret", secure = true)
            MSButton(label = "Connect Green Invoice", busy = connecting.value, disabled = keyId.value.isBlank() || secret.value.isBlank()) {
                scope.launch {
                    connecting.value = true
                    try {
                        // Both values are trimmed; the secret is cleared only after the post
                        // succeeds, and the key id stays in its field.
                        SettingsHTTP.post("/api/green-invoice/connect", mapOf("apiKey" to keyId.value.trim(), "apiSecret" to secret.value.trim()))
                        secret.value = ""
                        // The status is read again only after a successful connect; a failed post
                        // leaves it as it was.
                        status.value = SettingsHTTP.tryGet("/api/green-invoice/status")
                        SettingsToaster.success("Green Invoice connected")
                    } catch (e: Exception) {
                        SettingsToaster.error(e, "Failed to connect Green Invoice")
                    }
                    // After the try, so a failed connect also leaves the busy state.
                    connecting.value = false
                }
            }
        } else {
            DisconnectButton(disconnecting, confirm)
        }
    }
    DisconnectAlert("Green Invoice", confirm) { scope.launch { disconnectGreenInvoice(disconnecting, status) } }
}

/**
 * PostHog's panel: a key sheet with region choice; once connected, the project name, a choice of
 * group type for matching companies, and disconnect.
 */
@Composable
internal fun PostHogIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val groupTypes = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val apiKey = remember { mutableStateOf("") }
    val projectId = remember { mutableStateOf("") }
    // "us" is preselected; "self_hosted" also reveals a host field.
    val region = remember { mutableStateOf("us") }
    val selfHost = remember { mutableStateOf("") }
    val connecting = remember { mutableStateOf(false) }
    val disconnecting = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val savingGroup = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        load(status, groupTypes)
        loaded.value = true
    }
    val connected = status.value?.get("connected")?.isTrue == true
    IntegrationFrame("posthog", connected, loaded.value) {
        if (!connected) {
            MSButton(label = "Connect PostHog", icon = SG.plug) { dialogOpen.value = true }
        } else {
            status.value?.get("projectName")?.text?.let { MSText("Project: $it") }
            MSText("Match companies by")
            // A copy of the status, rebuilt whenever the status changes; the group choices write
            // into this copy rather than into the status.
            val plain = remember(status.value) { mutableStateOf(status.value ?: SJ.NULL) }
            SettingsFlow { PostHogGroupChoices(status.value?.get("groupTypeIndex")?.int, scope, savingGroup, plain, groupTypes) }
            // Copies an edited copy back into the status. When a choice writes plain, it differs,
            // the status updates, and the remember above rebuilds plain equal to it, so the effect
            // stops there.
            LaunchedEffect(plain.value) { if (plain.value != (status.value ?: SJ.NULL)) status.value = plain.value }
            PostHogDisconnectButton(disconnecting, confirm)
        }
    }
    if (dialogOpen.value) {
        KeySheet("Connect PostHog", "A personal API key with read access, and the project's id.", { dialogOpen.value = false }) {
            SettingsField(label = "Personal API key", value = apiKey.value, onValueChange = { apiKey.value = it }, secure = true)
            SettingsField(label = "Project id", value = projectId.value, onValueChange = { projectId.value = it })
            SettingsFlow { PostHogRegionChips(region) }
            // The host field appears only for the self-hosted region.
            if (region.value == "self_hosted") {
                SettingsField(label = "Host", value = selfHost.value, onValueChange = { selfHost.value = it }, placeholder = "https://posthog.example.com")
            }
            MSButton(label = "Connect with this key", busy = connecting.value, disabled = apiKey.value.isBlank() || projectId.value.isBlank()) {
                scope.launch {
                    // The project id is trimmed here; the key, region and host holders are passed
                    // for the helper to read.
                    connectPostHog(projectId.value.trim(), connecting, apiKey, region, selfHost, dialogOpen, projectId, status, groupTypes)
                }
            }
        }
    }
    // The group types are passed along so the disconnect helper can update them with the status.
    DisconnectAlert("PostHog", confirm) { scope.launch { disconnectPostHog(disconnecting, status, groupTypes) } }
}

/** The quiet outline button PostHog's panel uses for its disconnect. */
@Composable
internal fun QuietButton(label: String, icon: company.thetool.everything.ui.kit.IconAsset, busy: Boolean, onClick: () -> Unit) {
    MSButton(label = label, icon = icon, kind = SettingsButtonKind.Ghost, busy = busy, onClick = onClick)
}

/**
 * Google Ads' panel: connect through OAuth, then choose the reported account, refresh, and manage
 * write access.
 */
@Composable
internal fun GoogleAdsIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val accounts = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val loadingAccounts = remember { mutableStateOf(false) }
    val pickerOpen = remember { mutableStateOf(false) }
    val savingWrite = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadGoogleAdsStatus(status)
        loaded.value = true
    }
    val info = status.value ?: SJ.NULL
    val connected = info["connected"].isTrue
    // OAuthIntegrationBody shows the connect button while disconnected and runs this content only
    // once connected.
    OAuthIntegrationBody("google-ads", connected, loaded.value) {
        info["customerName"].text?.let { MSText("Account: $it") }
        SettingsFlow {
            MSButton(label = "Choose account", kind = SettingsButtonKind.Outline, busy = loadingAccounts.value) {
                // Builds the picker action and runs it with the scope inside a launched coroutine.
                scope.launch { GoogleAdsOpenPickerAction(loadingAccounts, accounts, status, pickerOpen)(scope) }
            }
            // The refresh action object itself is the click handler; it also receives the
            // write-access flag.
            MSButton(label = "Refresh", icon = Icon.refresh.asset, kind = SettingsButtonKind.Ghost, onClick = GoogleAdsRefreshAction(scope, loadingAccounts, accounts, status, pickerOpen, savingWrite))
        }
        // The write-access content comes back as a function and is run with the border box's
        // receiver.
        BorderBox { GoogleAdsWriteAccessContent(info, scope, savingWrite, status)(this) }
    }
    if (pickerOpen.value) {
        KeySheet("Google Ads account", "Pick the account Everything reports on.", { pickerOpen.value = false }) {
            accounts.value.forEach { acc ->
                MSRadioRow(acc["name"].str, acc["id"].text, selected = acc["id"].str == info["customerId"].str) {
                    scope.launch {
                        try {
                            // The picker closes and the status reloads only after the account is
                            // saved; on failure it stays open with a toast.
                            SettingsHTTP.post("/api/google-ads/account", mapOf("customerId" to acc["id"].str))
                            pickerOpen.value = false
                            loadGoogleAdsStatus(status)
                        } catch (e: Exception) {
                            SettingsToaster.error(e, "Could not save that")
                        }
                    }
                }
            }
        }
    }
}

/** Frame for an OAuth integration whose view keeps its own status. */
@Composable
private fun OAuthIntegrationBody(id: String, connected: Boolean, loaded: Boolean, content: @Composable ColumnScope.() -> Unit) {
    IntegrationFrame(id, connected, loaded) {
        if (!connected) MSButton(label = "Connect ${SettingsIntegration.find(id)?.name ?: id}", icon = SG.plug) { NativeOAuth.connect(id) }
        else content()
    }
}

/**
 * Stores whatever the fetch returns, so a null result clears the shown status.
 */
internal suspend fun loadGoogleAdsStatus(status: MutableState<SJ?>) {
    status.value = SettingsHTTP.tryGet("/api/google-ads/status")
}

internal fun isSavingWrite(state: MutableState<Boolean>): Boolean = state.value
/**
 * Thin wrapper kept for the refresh path below.
 */
internal fun setSavingWrite(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Loads the reachable Google Ads accounts, then opens the picker. */
internal suspend fun googleAdsIntegrationViewOpenPicker(
    loadingAccounts: MutableState<Boolean>,
    accounts: MutableState<List<SJ>>,
    status: MutableState<SJ?>,
    pickerOpen: MutableState<Boolean>,
) {
    // The loading flag is set around the account fetch, so the Choose account button shows busy.
    loadingAccounts.value = true
    accounts.value = listIn(SettingsHTTP.tryGet("/api/google-ads/accounts"), "accounts")
    loadingAccounts.value = false
    // With no accounts the picker stays closed and a toast explains why.
    if (accounts.value.isEmpty()) SettingsToaster.error("No Google Ads accounts found") else pickerOpen.value = true
    // The status is fetched only when none has been loaded yet.
    if (status.value == null) loadGoogleAdsStatus(status)
}

internal fun googleAdsIntegrationViewRefresh(
    scope: CoroutineScope,
    loadingAccounts: MutableState<Boolean>,
    accounts: MutableState<List<SJ>>,
    status: MutableState<SJ?>,
    pickerOpen: MutableState<Boolean>,
    savingWrite: MutableState<Boolean>,
) {
    // Refresh reloads the status, refetches the accounts only if the picker is already open, then
    // clears the write-access flag.
    scope.launch {
        loadGoogleAdsStatus(status)
        if (pickerOpen.value) googleAdsIntegrationViewOpenPicker(loadingAccounts, accounts, status, pickerOpen)
        setSavingWrite(savingWrite, false)
    }
}

/**
 * Spotify's panel: connect through OAuth, then the signed-in name and a confirmed disconnect.
 */
@Composable
internal fun SpotifyIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val disconnecting = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // loaded is set only after the status is stored, so the connect button doesn't flash while
        // the status loads.
        loadSpotify(status)
        loaded.value = true
    }
    val connected = status.value?.get("connected")?.isTrue == true
    OAuthIntegrationBody("spotify", connected, loaded.value) {
        status.value?.get("displayName")?.text?.let { MSText("Signed in as $it") }
        DisconnectButton(disconnecting, confirm)
    }
    DisconnectAlert("Spotify", confirm) { scope.launch { spotifyDisconnect(status, disconnecting) } }
}

/**
 * iMessage's panel: paired devices with their health and a per-device disconnect, plus the choice
 * of transport.
 */
@Composable
internal fun IMessageIntegrationView() {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<MSDeviceItem>>(emptyList()) }
    // "mac" is preselected until the stored transport loads.
    val transport = remember { mutableStateOf("mac") }
    val savingTransport = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val revokeTarget = remember { mutableStateOf<SJ?>(null) }
    val open = LocalOpenIntegration.current
    LaunchedEffect(Unit) {
        loadIMessageState(items, transport)
        loaded.value = true
    }
    // Connected means at least one paired device; with none, the channel panel shows how to set
    // one up.
    IntegrationFrame("imessage", items.value.isNotEmpty(), loaded.value) {
        if (items.value.isEmpty()) {
            IMessageChannelPanel(open)
        } else {
            items.value.forEach { item ->
                MSDeviceShell(
                    device = item.device,
                    health = item.health,
                    isDesktop = false,
                    onDisconnect = { revokeTarget.value = item.device },
                    onReconnect = {},
                    onDetails = { IMessageDeviceControls(item, items) },
                )
            }
        }
        // The transport options come back as a function run with the column as receiver, below
        // both branches.
        IMessageTransportOptions(scope, transport, savingTransport)(this)
    }
    // revokeTarget doubles as the open flag; confirm takes the device, clears it, then launches
    // the revoke, so the alert closes first.
    SettingsAlert(
        open = revokeTarget.value != null,
        title = "Disconnect this device?",
        message = "iMessage stops syncing through it until it is paired again.",
        confirmLabel = "Disconnect",
        onDismiss = { revokeTarget.value = null },
        onConfirm = {
            val d = revokeTarget.value
            revokeTarget.value = null
            if (d != null) scope.launch { IMessageRevokeJob(d, items)() }
        },
    )
}

/**
 * WhatsApp's panel: pairing by QR code with polling, then phone, sync and disconnect once
 * connected.
 */
@Composable
internal fun WhatsAppIntegrationView() {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<SJ?>(null) }
    val connecting = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    val disconnecting = remember { mutableStateOf(false) }
    // Holds the running poll job; the dispose handler below gets it when the view leaves
    // composition.
    val polling = remember { mutableStateOf<Job?>(null) }
    val override = remember { mutableStateOf<String?>(null) }
    val qr = remember { mutableStateOf<Bitmap?>(null) }
    // A failed fetch still stores a non-null value, so the frame stops loading and shows the
    // connect button.
    LaunchedEffect(Unit) { status.value = SettingsHTTP.tryGet("/api/whatsapp/connect") ?: SJ.NULL }
    DisposableEffect(Unit) { onDispose { WhatsAppPollingDisposer(polling).dispose() } }
    // The override wins, then the server's status text, then "none"; override "none" over a server
    // "connected" gives "none".
    val state = override.value ?: status.value?.get("status")?.text ?: "none"
    IntegrationFrame("whatsapp", state == "connected", status.value != null) {
        if (state == "connected") {
            status.value?.get("phone")?.text?.let { MSText(it) }
            // Starts at "connected"; the buttons write a new phase here, for example after a
            // disconnect.
            val shown = remember { mutableStateOf("connected") }
            // Any other phase is copied into the override, which moves the panel out of the
            // connected branch: shown becomes "none", the state reads "none", and the connect
            // button shows.
            LaunchedEffect(shown.value) { if (shown.value != "connected") override.value = shown.value }
            SettingsFlow { WhatsAppButtons(scope, syncing, disconnecting, polling, shown, qr)() }
        } else {
            // The code and its steps appear only while a QR bitmap is held.
            qr.value?.let {
                MSText("Scan this code with WhatsApp on your phone: Settings → Linked devices → Link a device.")
                Image(it.asImageBitmap(), "WhatsApp QR code", Modifier.size(220.dp))
            }
            MSButton(label = "Connect WhatsApp", icon = SG.plug, busy = connecting.value) {
                // The scope is passed as well as the holders, so the helper can start the poll job
                // it stores.
                scope.launch { whatsAppConnectStart(scope, connecting, polling, override, qr) }
            }
        }
    }
}

/** The assistant harnesses the desktop app can run. */
internal val agentDefs = listOf(
    AgentDef("claude", "Anthropic", "Claude Code", "https://docs.anthropic.com/claude-code", "claude_cli_status", SG.claude, androidx.compose.ui.graphics.Color(0xFFD97757)),
    AgentDef("codex", "OpenAI", "Codex", "https://github.com/openai/codex", "codex_cli_status", SG.code, androidx.compose.ui.graphics.Color(0xFF10A37F)),
    AgentDef("cursor", "Cursor", "Cursor", "https://cursor.com/cli", "cursor_cli_status", SG.code, androidx.compose.ui.graphics.Color(0xFF000000)),
)

/**
 * The assistant panel: a choice among agentDefs, saved as the profile's agent, and the desktop
 * app's install state on paired computers.
 */
@Composable
internal fun AgentIntegrationView() {
    val scope = rememberCoroutineScope()
    // The assistant runs on the profile's preferred_agent; "codex" reads as openai, "claude" as anthropic.
    val preferred = company.thetool.everything.features.agent.AgentInfo.normalize(AppSession.profile.value?.preferredAgent)
    // Picks the first def whose normalized id matches the normalized preference, else "claude".
    val chosen = remember { mutableStateOf(agentDefs.firstOrNull { company.thetool.everything.features.agent.AgentInfo.normalize(it.id) == preferred }?.id ?: "claude") }
    val devices = remember { mutableStateOf<List<SJ>?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }
    val open = LocalOpenIntegration.current
    LaunchedEffect(Unit) {
        devices.value = MSDevices.load()
    }
    // Connected means at least one paired device; loaded means the device list has arrived.
    IntegrationFrame("agent", devices.value.orEmpty().isNotEmpty(), devices.value != null) {
        agentDefs.forEach { def ->
            val installed = devices.value.orEmpty().any { it[def.statusColumn].str == "ready" }
            MSRadioRow(
                "${def.cli} · ${def.vendor}",
                if (installed) "Installed on a paired computer" else "Install: ${def.installUrl}",
                selected = chosen.value == def.id,
                disabled = saving.value != null,
            ) {
                // The choice changes at once; the earlier choice goes to saveAgent along with the
                // holders.
                val before = chosen.value
                chosen.value = def.id
                // Every row stays disabled while saving holds an id, so one save runs at a time.
                saving.value = def.id
                scope.launch {
                    saveAgent(def, SettingsDB.userId.orEmpty(), before, chosen, saving)
                    // The profile reloads after saveAgent returns, so the session's preferred
                    // agent follows the change.
                    AppSession.loadProfile()
                }
            }
        }
        // With no paired computer, the panel offers to open the desktop app's set-up panel.
        if (devices.value.orEmpty().isEmpty()) {
            MSButton(label = "Set up the desktop app", icon = SettingsIconSet.laptop, kind = SettingsButtonKind.Outline) {
                // Opens another integration's panel through LocalOpenIntegration.
                open("mac-app")
            }
        }
    }
}

/** The agents MCP can be set up in. */
internal val mcpClients = listOf(
    McpClient("chatgpt", "ChatGPT", "Add Everything as a connector in ChatGPT's settings.", SG.plug, androidx.compose.ui.graphics.Color(0xFF10A37F), "https://help.openai.com/en/articles/11487775-connectors-in-chatgpt"),
    McpClient("cursor", "Cursor", "Add the server under Cursor Settings → MCP.", SG.code, androidx.compose.ui.graphics.Color(0xFF000000), "https://docs.cursor.com/context/mcp"),
    McpClient("claude", "Claude", "Add a custom connector in Claude's settings.", SG.claude, androidx.compose.ui.graphics.Color(0xFFD97757), "https://support.anthropic.com/en/articles/11175166"),
)

/**
 * The MCP panel shows the server address to copy and a set-up link for each client in mcpClients.
 */
@Composable
internal fun McpIntegrationView() {
    val info = remember { mutableStateOf<SJ?>(null) }
    // A failed fetch still stores a non-null value, so loading ends and the fallback address
    // shows.
    LaunchedEffect(Unit) { info.value = SettingsHTTP.tryGet("/api/mcp/status") ?: SJ.NULL }
    // When the status has no url, a fixed fallback address is shown.
    val url = info.value?.get("url")?.text ?: "https://app.example/api/mcp"
    // The header uses the integration registered under "claude", and connected comes from the
    // status's connected field.
    IntegrationFrame("claude", info.value?.get("connected")?.isTrue == true, info.value != null) {
        MSText("Server URL")
        SettingsCopyField(url)
        mcpClients.forEach { c ->
            MSInfoLine(c.name, c.blurb)
            OutsideLink("Set up ${c.name}", c.setupUrl, small = true)
        }
    }
}
