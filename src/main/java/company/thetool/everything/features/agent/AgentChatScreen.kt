package company.thetool.everything.features.agent

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Dictation
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * The agent screen: a header (close, the agent's wordmark and model pill, history, new chat)
 * over [AgentChatView]. A run docked by [AgentDock] is taken back on entry; leaving while a run
 * is live hands the store to the dock again.
 */
@Composable
fun AgentChatScreen(href: Href) {
    val nav = LocalNav.current
    val store = remember {
        // The docked store's rows are read before takeOver() releases it.
        val docked = AgentDock.store
        val runs = docked?.runs.orEmpty()
        val events = docked?.events.orEmpty()
        val resume = AgentDock.takeOver()
        AgentChatStore().also { s ->
            s.decoder.onNavigate = { AgentNavigator.go(it) }
            if (resume != null) s.watch(resume.chat, resume.state, runs, events)
        }
    }
    val closing = remember { androidx.compose.runtime.mutableStateOf(false) }
    LaunchedEffect(store) {
        store.start()
        runCatching { reloadChats(store) }
        // A link's prompt goes out at once with send=1; otherwise it waits in the composer.
        if (href.param("send") == "1") href.param("prompt")?.let { store.send(it, emptyList()) }
    }
    val context = LocalContext.current
    val dictation = remember { Dictation(context) }
    DisposableEffect(store) { AgentChatDisposable(store, dictation, closing) }
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .statusBarsPadding()
            .semantics { contentDescription = "Agent" },
    ) {
        AgentHeader(store, onClose = { closing.value = true; nav.back() })
        DeviceNotice(store)
        Box(Modifier.weight(1f)) {
            // A record chip, mention or in-app link in an answer opens its page in the app.
            CompositionLocalProvider(LocalAgentDictation provides dictation, LocalAgentOpenPath provides { nav.open(it) }) {
                AgentChatView(store, href.param("prompt")?.takeIf { href.param("send") != "1" }.orEmpty())
            }
        }
    }
}

@Composable
private fun AgentHeader(store: AgentChatStore, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        HeaderButton(Icon.close, "Close", onClose)
        Spacer(Modifier.weight(1f))
        AgentModelPill(store)
        Spacer(Modifier.weight(1f))
        HeaderButton(Icon.clock, "History") {
            if (store.view == AgentChatStore.View.History) {
                store.view = AgentChatStore.View.Chat
            } else {
                store.view = AgentChatStore.View.History
                scope.launch { runCatching { reloadChats(store) } }
            }
        }
        HeaderButton(Icon.edit, "New chat") { store.newChat() }
    }
}

@Composable
private fun HeaderButton(icon: Icon, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).semantics { contentDescription = label }.tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { IconView(icon, 20.dp, tint = Palette.ink) }
}

/** The agent's wordmark with the picked model and effort; a tap opens the picker. */
@Composable
internal fun AgentModelPill(store: AgentChatStore) {
    val open = rememberFlag()
    val scope = rememberCoroutineScope()
    Box {
        Row(
            Modifier.tap(onClick = remember(open) { OpenMenuAction(open) }).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AgentBadge(store.agent, 18.dp)
            Text(store.info.wordmark, style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink))
            val label = store.currentModel?.label ?: store.model
            val effort = store.sentEffort?.let { " · " + AgentInfo.effortLabel(it) }.orEmpty()
            Text(label + effort, maxLines = 1, style = Type.sans(13.sp, color = Palette.secondary))
            IconView(Icon.chevronDown, 12.dp, tint = Palette.secondary)
        }
        AnchoredPanel(expanded = open.value, onDismiss = remember(open) { CloseMenuAction(open) }, width = 260.dp) {
            store.modelOptions.forEach { option ->
                MenuRow(option.label, checked = option.value == store.model) {
                    store.pickModel(option.value)
                    open.value = false
                }
            }
            if (store.currentEfforts.isNotEmpty() && store.agent != "cursor") {
                store.currentEfforts.forEach { effort ->
                    MenuRow(AgentInfo.effortLabel(effort), checked = effort == store.effectiveEffort) {
                        store.pickEffort(effort)
                        open.value = false
                    }
                }
            }
            AgentInfo.providers.forEach { provider ->
                MenuRow(AgentInfo.of(provider).cli, checked = provider == store.agent) {
                    open.value = false
                    scope.launch { setAgentAndToast(store, provider) }
                }
            }
        }
    }
}

/** Says when no runner is paired; an offline one is told of in the transcript ([TranscriptOfflineNotice]). */
@Composable
private fun DeviceNotice(store: AgentChatStore) {
    val text = when (store.macState) {
        AgentChatStore.MacState.Unpaired ->
            "Pair your ${store.deviceNoun} in the desktop app to run the agent."
        else -> null
    } ?: return
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        style = Type.sans(13.sp, color = Palette.secondary),
    )
}

/** The open chat's runs, oldest first, following the newest while it grows. */
@Composable
internal fun Transcript(store: AgentChatStore) {
    val list = rememberLazyListState()
    val runs = store.runs
    // The last run's card height and the list's own, which the follow reads.
    val lastHeight = remember { mutableIntStateOf(0) }
    val viewport = remember { mutableIntStateOf(0) }
    LaunchedEffect(runs.size) {
        if (runs.isNotEmpty()) list.animateScrollToItem(runs.lastIndex)
    }
    LaunchedEffect(list) {
        snapshotFlow { store.runs.size to store.events.size }.collect(ScrollToLatestCollector(list, lastHeight, viewport))
    }
    val offline = store.macState == AgentChatStore.MacState.Offline
    when {
        store.loadingChat && runs.isEmpty() -> Loading(Modifier.fillMaxSize())
        runs.isEmpty() && !offline -> EmptyNote(
            title = "Ask ${store.info.wordmark} anything",
            body = "It works in your workspace on your ${store.deviceNoun}.",
        )
        else -> LazyColumn(
            state = list,
            modifier = Modifier.fillMaxSize().onSizeChanged { viewport.intValue = it.height }
                .semantics { contentDescription = "Transcript" },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            val content = TranscriptItemContent(runs, store, lastHeight)
            items(runs.size, key = ItemKeyAt(AgentRun::id, runs), contentType = ItemContentTypeAt(NullContentType, runs)) { index -> with(content) { Content(index) } }
            if (offline) item { TranscriptOfflineNotice(store)(this) }
        }
    }
}

/** The chat history: a search field over the chats, newest first. */
@Composable
internal fun AgentHistoryList(store: AgentChatStore) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        PlainField(
            value = store.chatQuery,
            onValueChange = { store.chatQuery = it },
            placeholder = "Search chats",
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        val chats = store.chats
        when {
            chats == null -> Loading(Modifier.fillMaxSize())
            chats.isEmpty() -> EmptyNote(title = "No chats yet")
            store.filteredChats.isEmpty() -> EmptyNote(title = "No matching chats")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                val shown = store.filteredChats
                items(shown.size, key = ItemKeyAt(AgentChat::id, shown), contentType = ItemContentTypeAt(NullContentType, shown)) { HistoryItem(store, scope, shown[it]) }
            }
        }
    }
}

/** Sends the draft; a failed send puts the text, files and mentions back in the composer. */
internal suspend fun SendDraft(
    store: AgentChatStore,
    text: String,
    attachments: List<AgentChatStore.PendingFile>,
    pending: List<AgentRunMention>,
    files: MutableState<List<AgentChatStore.PendingFile>>,
    draft: MutableState<String>,
    mentions: MutableState<List<AgentRunMention>>,
) {
    draft.value = ""
    sendAgentMessage(store, text, attachments, pending, files, draft, mentions)
}

/** The query of the `@` mention the draft ends with, or null when none is being typed. */
internal fun mentionTriggerQuery(draft: String): String? = AgentMentions.trigger(draft)?.query

/** Dictated [text] appended to the draft it started from, one space between. */
internal fun joinedTranscript(base: String, text: String): String = when {
    text.isBlank() -> base
    base.isBlank() -> text.trim()
    base.endsWith(" ") || base.endsWith("\n") -> base + text.trim()
    else -> base + " " + text.trim()
}

internal fun join(base: String, text: String): String = joinedTranscript(base, text)

/** The draft with its trailing `@query` replaced by the hit's token. */
internal fun AgentMentionHit.completed(draft: String): String {
    val trigger = AgentMentions.trigger(draft) ?: return draft
    return draft.substring(0, trigger.start) + (mention.token ?: "@$name") + " "
}

/** Mention hits for a typed `@` query. */
internal suspend fun AgentChatStore.searchMentions(query: String): List<AgentMentionHit> =
    runCatching { AgentMentions.search(query) }.getOrDefault(emptyList())

/** The file picker for the composer's plus button; picked files are staged with thumbnails. */
@Composable
internal fun rememberAttachLauncher(
    files: MutableState<List<AgentChatStore.PendingFile>>,
    thumbs: SnapshotStateMap<String, Bitmap>,
): ManagedActivityResultLauncher<String, List<Uri>> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { loadPickedFiles(uris, context, files, thumbs) }
    }
}

/** The agent screen's [Dictation]; [AgentChatDisposable] releases it when the screen leaves. */
internal val LocalAgentDictation = staticCompositionLocalOf<Dictation> { error("No agent screen") }

@Composable
internal fun rememberDictation(): Dictation = LocalAgentDictation.current

/** Opens [url] outside the app; a link nothing can open does nothing. */
internal fun openUrl(context: android.content.Context, url: String) {
    runCatching {
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/** The run's details, from a long press on its prompt: model, effort, status and when it started. */
internal fun openRunDetails(context: android.content.Context, run: AgentRun) {
    val info = AgentInfo.of(run.agent)
    val parts = listOfNotNull(
        info.cli,
        run.model,
        run.effort?.let { AgentInfo.effortLabel(it) },
        run.status,
        run.createdAt?.let { AgentTime.relative(it) },
    )
    company.thetool.everything.ui.kit.Toasts.show(company.thetool.everything.ui.kit.Toast(parts.joinToString(" · ")))
}

/** Event inserts fed to this store. */
internal fun AgentChatStore.eventInsertCollector(scope: kotlinx.coroutines.CoroutineScope) = RunEventCollector(this, scope)

/** Records the measured height of the last run's card, which the scroll-follow reads. */
internal fun transcriptSizeChanged(
    run: AgentRun,
    store: AgentChatStore,
    lastHeight: androidx.compose.runtime.MutableIntState,
): (androidx.compose.ui.unit.IntSize) -> Unit = { size ->
    if (store.runs.lastOrNull()?.id == run.id) lastHeight.intValue = size.height
}
