package company.thetool.everything.features.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.Realtime
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Owns the state behind the agent conversation surface: the open chat, its
 * runs and events, the model/effort picks, the paired runner device, sending,
 * and the chat history list. A store bound to a [pageContext] sends that page
 * with every prompt and does not restore the last open chat.
 */
class AgentChatStore(
    val pageContext: PageContext? = null,
    val sendsEnabled: Boolean = true,
) {
    data class PageContext(val path: String, val title: String? = null)

    /** Sidebar views. */
    enum class View { Chat, History }

    /** A file chosen but not yet sent. */
    data class PendingFile(val id: String, val file: ComposerFile)

    // ── Selected CLI + its endpoint ──
    var agent by mutableStateOf(AgentInfo.normalize(AppSession.profile.value?.preferredAgent))
    val info: AgentInfo get() = AgentInfo.of(agent)

    var activeChatId: String? by mutableStateOf(null)
    /** Runs of the open chat. */
    var runs: List<AgentRun> by mutableStateOf(emptyList())
    /** Events of the open chat's runs. */
    var events: List<AgentRunEvent> by mutableStateOf(emptyList())
    var loadingChat by mutableStateOf(false)
    var sending by mutableStateOf(false)
    /** Run ids sent from this store in this session. */
    var freshRunIds: Set<String> by mutableStateOf(emptySet())

    // ── Conversation list ──
    var chats: List<AgentChat>? by mutableStateOf(null)
    /** Chats that have a live run. */
    var runningChatIds: Set<String> by mutableStateOf(emptySet())
    /** Search text for the history list. */
    var chatQuery by mutableStateOf("")
    /** Clock ticked by the poller; live-run checks read it. */
    var now by mutableStateOf(Instant.now())

    // ── Paired-runner device detection ──
    var macState by mutableStateOf(MacState.Unknown)
    var cliStatus: String? by mutableStateOf(null)
    /** The paired runner's OS, "macos" or "windows". */
    var platform by mutableStateOf("macos")
    val deviceNoun: String get() = if (platform == "windows") "PC" else "Mac"
    var runnerDeviceId: String? by mutableStateOf(null)
    var signInRequested by mutableStateOf(false)

    // ── Model catalog reported by the runner for the selected agent; empty until one is read. ──
    var catalogModels by mutableStateOf<List<AgentModelOption>>(emptyList())

    // ── Model picker — per agent, remembered ──
    var model by mutableStateOf(storedModel(agent))
    var effort by mutableStateOf(storedEffort(agent))

    /**
     * With sends off, the decoder is disabled as well.
     */
    val decoder = AgentToolDecoder().also { it.setEnabled(sendsEnabled) }

    init {
        // A store without a page context restores the last open chat; a
        // context-bound one always opens fresh.
        if (pageContext == null) {
            // A restored id is loaded by start().
            activeChatId = EverythingApp.prefs.getString(LAST_CHAT_KEY, null)
        }
    }

    private var channel: Realtime.Channel? = null
    private var realtimeJob: Job? = null
    private var poller: Job? = null
    private var lastReap = 0L
    private var signInStarted = 0L

    /** Set by the surface. Reports the page the user is on, so it can ride on a send. */
    var currentPage: (() -> PageContext?)? = null

    // ── Derived ──
    val hasLiveRun: Boolean get() = runs.any { it.isLive(now) }

    /** The runner's catalog for the selected agent; the bundled list for Cursor or until a catalog is read. */
    val modelOptions: List<AgentModelOption>
        get() = if (agent == "cursor" || catalogModels.isEmpty()) info.models else catalogModels

    /**
     * This is null when the stored pick is not among the options, and then currentEfforts falls
     * back to the agent's tiers.
     */
    val currentModel: AgentModelOption? get() = modelOptions.firstOrNull { it.value == model }

    /** The catalog's own tiers where it reports them. */
    val currentEfforts: List<String> get() = currentModel?.efforts ?: info.efforts
    val effectiveEffort: String get() = AgentInfo.clamp(effort, currentEfforts)
    /**
     * No effort is sent for Cursor or for a model without tiers.
     */
    val sentEffort: String? get() = if (agent == "cursor" || currentEfforts.isEmpty()) null else effectiveEffort

    // ── Lifecycle ──
    suspend fun start() {
        if (activeChatId != null) loadChat()
        subscribe()
        startPolling()
        checkDevice()
    }

    /**
     * Adopts a conversation whose runs, events and decoder state are handed
     * over, then reloads it from the database in the background.
     */
    fun watch(chat: String, decoderState: AgentToolDecoder.State, runs: List<AgentRun>, events: List<AgentRunEvent>) {
        activeChatId = chat
        decoder.restore(decoderState)
        this.runs = runs.filter { it.chatId == chat }
        this.events = events
        subscribe()
        startPolling()
        // Reconcile the handed-over snapshot with the database in the background.
        agentScope.launch { loadChat() }
    }

    /** Feeds the open chat's runs and events to the decoder. */
    private fun decode() { decoder.ingest(activeChatId, runs, events) }

    fun stop() {
        realtimeJob?.cancel(); realtimeJob = null
        poller?.cancel(); poller = null
        // The collecting job is cancelled before the channel it reads from is unsubscribed.
        channel?.unsubscribe(); channel = null
    }

    // ── Model / effort ──

    fun pickModel(value: String) {
        model = value
        // The key is per agent, such as "agent.model.codex", so each agent keeps its own pick.
        EverythingApp.prefs.edit().putString("agent.model.$agent", value).apply()
    }

    fun pickEffort(value: String) {
        effort = value
        EverythingApp.prefs.edit().putString("agent.effort.$agent", value).apply()
    }

    /**
     * A stored model the current catalog does not carry is replaced by one of
     * the same family, then one of the agent's default family, then the first
     * option.
     */
    private fun reconcileModel() {
        val options = modelOptions
        // With no options at all, or with the stored pick still offered, the pick is left alone.
        if (options.isEmpty() || options.any { it.value == model }) return
        // A stored value containing "sonnet" picks the first option whose value or label contains
        // "sonnet".
        val next = sameFamily(options, model) ?: sameFamily(options, info.defaultModel) ?: options[0]
        pickModel(next.value)
    }

    /** Switches the agent, saves the preference and refreshes device detection.
     *  Returns false and restores the previous agent when that fails. */
    suspend fun setAgent(next: String): Boolean {
        // Without a signed-in user nothing changes. This reports success only when the agent asked
        // for is already selected.
        val userId = AppSession.userId ?: return next == agent
        if (next == agent) return true
        val previous = agent
        // The switch is applied before the profile update succeeds. The cleared catalog makes
        // modelOptions fall back to the bundled list until checkDevice reads the new one.
        agent = next
        // The stored pick for the new agent applies until its catalog is read.
        model = storedModel(next)
        effort = storedEffort(next)
        catalogModels = emptyList()
        return try {
            Db.from("profiles")
                .update(mapOf("preferred_agent" to next))
                .eq("id", userId)
                .execute()
            AppSession.loadProfile()
            checkDevice()
            true
        } catch (e: Exception) {
            // Agent, model and effort return to the previous agent's stored picks. The catalog
            // stays empty until the next device check.
            agent = previous
            model = storedModel(previous)
            effort = storedEffort(previous)
            false
        }
    }

    // ── Device detection (agent-aware) ──
    suspend fun checkDevice() {
        // A failed read also yields an empty list here, so it is treated like no paired runner.
        val devices = runCatching {
            objects(
                Db.from("imessage_devices")
                    .select("id, last_seen_at, claude_cli_status, codex_cli_status, cursor_cli_status, claude_catalog, codex_catalog, cursor_catalog, platform")
                    .isNull("revoked_at")
                    .order("last_seen_at", false)
                    .limit(20)
                    .execute().json,
            )
        }.getOrElse { emptyList() }

        // Prefer a runner whose CLI is ready for the selected agent; fall back to
        // any online runner, then any paired runner so the UI can show "Offline".
        val device = devices.firstOrNull { status(agent, it) == "ok" && online(it) }
            ?: devices.firstOrNull { online(it) }
            ?: devices.firstOrNull()

        if (device == null) {
            macState = if (devices.isEmpty()) MacState.Unpaired else MacState.Unknown
            cliStatus = null
            runnerDeviceId = null
            catalogModels = emptyList()
            return
        }
        runnerDeviceId = str(device, "id")
        macState = if (online(device)) MacState.Online else MacState.Offline
        val deviceOs = str(device, "platform")
        // Any other value, null included, counts as macOS.
        platform = if (deviceOs == "windows") "windows" else "macos"
        val status = status(agent, device)
        // A pending sign-in is confirmed once the CLI reports ok.
        if (status == "ok" && signInRequested) {
            signInRequested = false
            Toasts.show(Toast("Connected to ${info.vendor}"))
        }
        cliStatus = status
        // Only the selected agent's catalog column is read. Another agent's catalog is read after
        // setAgent calls checkDevice again.
        catalogModels = models(device[info.catalogColumn])
        // This runs after the catalog is set, so a stored pick the new catalog lacks is replaced
        // at once.
        reconcileModel()
    }

    private fun status(agent: String, device: JsonObject): String? = str(device, AgentInfo.of(agent).statusColumn)

    /** Online means the runner has reported in within the last three minutes. */
    private fun online(device: JsonObject): Boolean {
        val seen = AgentTime.parse(str(device, "last_seen_at")) ?: return false
        return Instant.now().toEpochMilli() - seen.toEpochMilli() < 180_000
    }

    /**
     * Asks the paired runner to start a sign-in for the selected agent; the
     * poller then follows it through [checkDevice].
     */
    suspend fun requestSignIn() {
        val device = runnerDeviceId
        if (device == null) {
            Toasts.error("Could not reach your $deviceNoun")
            return
        }
        try {
            Api.patchJson(
                "/api/imessage/pair",
                mapOf("deviceId" to device, "request" to "login", "agent" to agent),
            )
            // The pending state starts only after the runner accepted the request. The 5-minute
            // limit is measured from here.
            signInRequested = true
            signInStarted = System.currentTimeMillis()
        } catch (e: Exception) {
            Toasts.error("Could not reach your $deviceNoun")
        }
    }

    // ── Data ──

    suspend fun loadChat() {
        val chatId = activeChatId
        if (chatId == null) { runs = emptyList(); events = emptyList(); return }
        // The spinner shows only when none of this chat's runs are on screen, for example not
        // after watch() hands some over.
        if (runs.none { it.chatId == chatId }) loadingChat = true
        try {
            coroutineScope {
                val runsReq = async {
                    Db.from("claude_runs").select("*")
                        .eq("chat_id", chatId)
                        .order("created_at", true)
                        .execute()
                        .list(AgentRun.serializer())
                }
                val eventsReq = async { loadChatEvents(chatId) }
                val loadedRuns = runsReq.await()
                val loadedEvents = eventsReq.await()
                // The user switched chats while the reads were in flight. These rows belong to the
                // old chat and are discarded, and the spinner is left to the new chat's own load.
                if (activeChatId != chatId) return@coroutineScope
                // Reconcile, don't replace: a run that appeared while this read
                // was in flight must not vanish from the screen.
                val seen = loadedRuns.map { it.id }.toSet()
                // Runs of this chat that the read did not return are kept, such as the optimistic
                // run of a send still in progress.
                val fresh = runs.filter { it.id !in seen && it.chatId == chatId }
                runs = loadedRuns + fresh
                events = loadedEvents
                decode()
            }
        } catch (e: CancellationException) { throw e }
          catch (e: Exception) {
            // The user already sees nothing — say so. A failed load that only
            // ends the spinner reads as an empty conversation.
            if (activeChatId == chatId && runs.isEmpty()) Toasts.error("Failed to load conversation")
        }
        if (activeChatId == chatId) loadingChat = false
    }

    /** Opens a chat and remembers it as the last open one. */
    fun open(chat: String) {
        Haptic.light()
        activeChatId = chat
        EverythingApp.prefs.edit().putString(LAST_CHAT_KEY, chat).apply()
        // Cleared so the previous chat's rows never show under the new id. With no runs, loadChat
        // also shows the spinner.
        runs = emptyList(); events = emptyList()
        view = View.Chat
        subscribe()
        agentScope.launch { loadChat() }
    }

    /** Drop the open chat. A running turn is not stopped by it. */
    fun newChat() {
        Haptic.light()
        activeChatId = null
        EverythingApp.prefs.edit().remove(LAST_CHAT_KEY).apply()
        runs = emptyList(); events = emptyList()
        view = View.Chat
        subscribe()
    }

    private fun subscribe() {
        realtimeJob?.cancel(); realtimeJob = null
        channel?.unsubscribe(); channel = null
        val chatId = activeChatId ?: return
        // A fresh suffix per subscribe keeps a new channel apart from one
        // that is still unsubscribing.
        val topic = "claude_chat:$chatId:${java.util.UUID.randomUUID().toString().take(6)}"
        val ch = Realtime.channel(topic)
        channel = ch
        // Run rows follow every change. Events follow inserts only.
        val runChanges = ch.postgres("claude_runs", "*", filter = "chat_id=eq.$chatId")
        val eventChanges = ch.postgres("claude_run_events", "INSERT", filter = "chat_id=eq.$chatId")
        realtimeJob = agentScope.launch {
            ch.subscribe()
            merge(
                runChanges.map { action -> action.decodeRecord<AgentRun?>()?.let { row -> upsert(row) } },
                eventChanges.map { action -> add(action.decodeRecord<List<AgentRunEvent>>()) },
            ).collect()
        }
    }

    internal fun upsert(row: AgentRun) {
        // Only rows of the open chat, or runs already shown, are taken.
        if (row.chatId != activeChatId && runs.none { it.id == row.id }) return
        val index = runs.indexOfFirst { it.id == row.id }
        if (index >= 0) {
            // A settled run never goes back to a live status on a stale update.
            if (!runs[index].hasLiveStatus && row.hasLiveStatus) return
            val updated = runs.toMutableList().also { it[index] = row }
            runs = updated
        } else {
            runs = runs + row
        }
        decode()
    }

    internal fun add(rows: List<AgentRunEvent>) {
        // Realtime inserts, catch-up reads and full loads overlap, so events are deduplicated by
        // key.
        val knownKeys = events.map { it.key }.toSet()
        val fresh = rows.filter { it.key !in knownKeys }
        if (fresh.isEmpty()) return
        events = events + fresh
        decode()
    }

    /**
     * Every 1.5s: ticks [now], catches up on live runs, and rechecks the
     * device every 20th tick or while a sign-in is pending.
     */
    private fun startPolling() {
        poller?.cancel()
        poller = agentScope.launch {
            var tick = 0
            while (isActive) {
                delay(1_500); tick += 1
                now = Instant.now()
                catchUp()
                // Device checks run every 20 ticks, which is about 30 s. While a sign-in is
                // pending they run on every tick, every 1.5 s.
                if (signInRequested || tick % 20 == 0) checkDevice()
                // A sign-in never confirmed within 5 minutes is abandoned.
                if (signInRequested && System.currentTimeMillis() - signInStarted > 300_000) signInRequested = false
            }
        }
    }

    private suspend fun catchUp() {
        // Runs with an empty chatId are optimistic runs not yet bound to a chat, so there is
        // nothing to read for them.
        val live = runs.filter { it.hasLiveStatus && it.chatId.isNotEmpty() }
        if (live.isEmpty()) return
        val liveIds = live.map { it.id }
        runCatching {
            val fresh = Db.from("claude_runs").select("*").`in`("id", liveIds).execute()
                .list(AgentRun.serializer())
            // Read events after the lowest seq already held across the live runs.
            val have = events.filter { it.runId in liveIds }
            // The cursor is the lowest of each live run's highest held seq, or -1 for a run with
            // none. With run A held up to seq 12 and run B up to seq 4, since is 4, so A's events
            // 5 to 12 are read again and dropped by key in add().
            val since = liveIds.map { id -> have.filter { it.runId == id }.maxOfOrNull { it.seq } ?: -1 }.min()
            val delta = runCatching {
                Db.from("claude_run_events").select("*")
                    .`in`("run_id", liveIds)
                    .gt("seq", since)
                    .or(SKIP_THINKING_TICKS)
                    .order("seq", true)
                    .limit(500)
                    .execute()
                    .list(AgentRunEvent.serializer())
            }.getOrElse { emptyList() }
            // Both calls re-feed the decoder. Duplicate events and stale live statuses are
            // filtered inside add and upsert.
            add(delta)
            fresh.forEach { upsert(it) }
        }

        // Ask the server to reap runs whose clock ran out without a terminal
        // status, at most once per 20s.
        if (runs.any { it.hasLiveStatus && !it.isLive(now) } && System.currentTimeMillis() - lastReap > 20_000) {
            lastReap = System.currentTimeMillis()
            runCatching { Api.postJson("/api/claude/chats/reap") }
        }
    }

    // ── Send ──

    /**
     * `files` are uploaded first and their `storagePath`s sent as
     * `attachmentPaths`. `picked` is every mention the composer chose; only
     * those whose token survived into the prompt are sent. Returns whether
     * the send went through.
     */
    suspend fun send(text: String, files: List<PendingFile>, picked: List<AgentRunMention> = emptyList()): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty() && files.isEmpty()) return false
        // While a send is in flight, only a send into an open chat goes ahead.
        if (sending && activeChatId == null) return false
        // Say so rather than failing silently when sends are off.
        if (!sendsEnabled) { Toasts.show(Toast("The agent is off in this preview")); return false }

        // A files-only send still needs prompt text.
        val message = trimmed.ifEmpty { "See the attached files." }
        // A mention whose token is null, or whose token was edited out of the text, is not sent.
        val mentions = picked.filter { mention -> mention.token?.let { message.contains(it) } == true }

        // The run id is made here and sent as runId. Server rows then share the optimistic run's
        // id, so upsert and loadChat match them instead of adding a duplicate.
        val runId = UUID.randomUUID().toString().lowercase()
        sending = true
        try {
            val createdAt = AgentTime.now()
            val optimistic = AgentRun(
                id = runId, chatId = activeChatId.orEmpty(),
                userMessage = message,
                agent = agent,
                status = "pending",
                attachmentPaths = files.map { "local-${it.file.filename}" }.ifEmpty { null },
                model = model, effort = sentEffort,
                createdAt = createdAt,
                pickedMentions = mentions.ifEmpty { null },
            )
            freshRunIds = freshRunIds + runId
            runs = runs + optimistic

            // Settle any other live run before the new one streams.
            val interrupted = settleLiveRuns("superseded", createdAt, exceptRunId = runId)

            // Upload each file; the returned storage paths ride on the run.
            val attachments = files.mapNotNull { pending ->
                val upload = AgentHttp.multipart(
                    "/api/messages/attachments",
                    emptyList(),
                    listOf("file" to pending.file),
                )
                // An upload answer without a storagePath is dropped from the list. An upload that
                // throws aborts the whole send.
                str(upload, "storagePath")
            }

            // Mentions are sent as objects without their null fields.
            val body = buildMap<String, Any> {
                put("runId", runId)
                put("message", message)
                put("attachmentPaths", attachments)
                put("mentions", mentions.map { mention ->
                    mapOf(
                        "id" to mention.id, "name" to mention.name, "token" to mention.token,
                        "kind" to mention.kind, "recordType" to mention.recordType,
                        "href" to mention.href, "domain" to mention.domain, "imageUrl" to mention.imageUrl,
                    ).filterValues { value -> value != null }
                })
                put("model", model)
                put("interrupted", interrupted)
                activeChatId?.let { put("chatId", it) }
                sentEffort?.let { put("effort", it) }
                val page = pageContext ?: currentPage?.invoke()
                page?.let { put("pageContext", buildMap { put("path", it.path); it.title?.let { title -> put("title", title) } }) }
            }
            val response = Api.postJson("/api/claude/chats/send", body)
            // A response without a chatId goes through the failure path, which removes the
            // optimistic run.
            val chatId = str(response, "chatId") ?: throw Api.Failure(0, "Failed to send")
            runs = runs.map { if (it.id == runId) it.copy(chatId = chatId, attachmentPaths = attachments.ifEmpty { null }) else it }
            // Bind the chat only when the surface has none of its own yet.
            if (activeChatId == null) {
                activeChatId = chatId
                // The home surface remembers the chat for the next launch.
                if (pageContext == null) {
                    EverythingApp.prefs.edit().putString(LAST_CHAT_KEY, chatId).apply()
                }
                subscribe()
                agentScope.launch { loadChat() }
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An empty exception message counts as none.
            val why = e.message?.ifEmpty { null } ?: "Failed to send"
            // A failed send stays on screen for six seconds.
            Toasts.show(Toast(why, error = true, durationMillis = 6000))
            // The optimistic run and its fresh mark are removed so a failed send leaves no pending
            // row.
            freshRunIds = freshRunIds - runId
            runs = runs.filter { it.id != runId }
            return false
        } finally {
            // Reset on every exit, cancellation included, so the next send is not blocked.
            sending = false
        }
    }

    /**
     * Marks every other live run of a saved chat cancelled locally and
     * persists that in the background.
     *
     * @return whether any run was settled
     */
    private fun settleLiveRuns(stopReason: String?, finishedAt: String, exceptRunId: String?): Boolean {
        // With exceptRunId null, as from stopRun, every live run of a saved chat is settled.
        val targets = runs.filter { it.hasLiveStatus && it.id != exceptRunId && it.chatId.isNotEmpty() }
        if (targets.isEmpty()) return false
        val targetIds = targets.map { it.id }.toSet()
        // Settled locally first, so the UI shows the runs as cancelled at once. A failed persist
        // is ignored and the local state stays cancelled.
        runs = runs.map { if (it.id in targetIds) it.copy(status = "cancelled", stopReason = stopReason, finishedAt = finishedAt) else it }
        decode()
        // Best-effort persist of the locally settled runs.
        agentScope.launch {
            runCatching {
                Db.from("claude_runs")
                    .update(mapOf("status" to "cancelled", "stop_reason" to stopReason, "finished_at" to finishedAt))
                    .`in`("id", targetIds)
                    .execute()
            }
        }
        return true
    }

    /** The composer Stop button. */
    fun stopRun() { Haptic.medium(); settleLiveRuns(null, AgentTime.now(), exceptRunId = null) }

    // ── Conversation list ──

    var view by mutableStateOf(View.Chat)

    val filteredChats: List<AgentChat>
        get() {
            val q = chatQuery.trim()
            // Queries under two characters, after trimming, show the whole list.
            if (q.length < 2) return chats ?: emptyList()
            return (chats ?: emptyList()).filter { (it.title ?: "").contains(q, ignoreCase = true) }
        }

    suspend fun loadChats() {
        // The list and the busy set are read in parallel.
        coroutineScope {
            val listJob = async {
                Db.from("claude_chats").select("*")
                    .order("last_activity_at", false)
                    .limit(200)
                    .execute()
                    .list(AgentChat.serializer())
            }
            val busyJob = async {
                Db.from("claude_runs").select("*")
                    .order("created_at", false)
                    .limit(200)
                    .execute()
                    .list(AgentRun.serializer())
            }
            chats = listJob.await()
            // Only the newest 200 runs are checked, so a live run older than those does not mark
            // its chat busy.
            runningChatIds = busyJob.await().filter { it.isLive() }.map { it.chatId }.toSet()
        }
    }

    /** Deletes a chat, drops it from the list and closes it when it is open. */
    suspend fun deleteChat(id: String) {
        try {
            Db.from("claude_chats").delete().eq("id", id).execute()
            chats = chats?.filterNot { it.id == id }
            // newChat also drops the remembered chat, so a deleted chat is not restored on the
            // next launch.
            if (activeChatId == id) newChat()
        } catch (e: Exception) {
            Toasts.error("Failed to delete chat")
        }
    }

    // ── Helpers ──

    enum class MacState { Unknown, Unpaired, Online, Offline }

    companion object {
        /** Preference key of the last open chat. */
        const val LAST_CHAT_KEY = "agent.activeChatId"

        /** PostgREST `or` filter that drops only system events with the
         *  `thinking_tokens` subtype from event reads. */
        const val SKIP_THINKING_TICKS = "type.neq.system,payload->>subtype.is.null,payload->>subtype.neq.thinking_tokens"

        private fun storedModel(agent: String): String =
            EverythingApp.prefs.getString("agent.model.$agent", null) ?: AgentInfo.of(agent).defaultModel
        private fun storedEffort(agent: String): String =
            EverythingApp.prefs.getString("agent.effort.$agent", null) ?: AgentInfo.of(agent).defaultEffort

        /** Reads one chat's events oldest first, in pages of 1000, up to 20000 rows. */
        suspend fun loadChatEvents(chatId: String): List<AgentRunEvent> {
            val out = ArrayList<AgentRunEvent>()
            val pageSize = 1_000
            // The offsets run 0, 1000, … 19000, which is at most 20 pages. Ordering by created_at
            // and then seq keeps page boundaries stable.
            for (offset in 0 until 20_000 step pageSize) {
                val page = Db.from("claude_run_events").select("*")
                    .eq("chat_id", chatId)
                    .or(SKIP_THINKING_TICKS)
                    .order("created_at", true)
                    .order("seq", true)
                    .range(offset, offset + pageSize - 1)
                    .execute()
                    .list(AgentRunEvent.serializer())
                out.addAll(page)
                // A short page means the history is exhausted.
                if (page.size < pageSize) break
            }
            return out
        }

        /** The model family a model id or label belongs to, or null when none is recognised. */
        fun family(value: String): String? {
            val lower = value.lowercase()
            // The first listed name found anywhere in the string wins. The gpt pattern applies
            // only when none is found, and keeps "gpt-" plus a major and at most one minor number,
            // so "gpt-N.M-suffix" yields "gpt-N.M".
            return listOf("fable", "opus", "sonnet", "haiku").firstOrNull { it in lower }
                ?: Regex("^gpt-\\d+(?:\\.\\d+)?").find(lower)?.value
        }

        /** The exact model may be retired since it was picked; the family still names what it was. */
        fun sameFamily(live: List<AgentModelOption>, value: String): AgentModelOption? {
            val wanted = family(value) ?: return null
            // Labels are matched too, for catalogs whose ids do not carry the family name.
            return live.firstOrNull { family(it.value) == wanted || family(it.label) == wanted }
        }

        fun models(catalog: JsonElement?): List<AgentModelOption> = objects(arr(catalog, "models")).mapNotNull { entry ->
            // A model without an id cannot be sent.
            val value = str(entry, "value") ?: return@mapNotNull null
            // A model without a label shows its id.
            val label = str(entry, "label") ?: value
            val description = str(entry, "description").orEmpty()
            // The desktop sends "<label> · <detail>" as one field. Surfaces that show
            // label and detail separately must not print the name twice.
            val parts = description.split(" · ")
            // With label "Sonnet" and description "Sonnet Max · Longer context", the label becomes
            // "Sonnet Max" and the description "Longer context". Only the first segment is lifted,
            // and the rest are rejoined with " · ".
            val strippedLabel = parts.size > 1 && parts[0].trim().startsWith(label)
            AgentModelOption(
                value = value,
                label = if (strippedLabel) parts[0].trim() else label,
                tagline = if (strippedLabel) parts.drop(1).joinToString(" · ") else description,
                efforts = arr(entry, "efforts")?.mapNotNull { it.string },
            )
        }
    }
}
