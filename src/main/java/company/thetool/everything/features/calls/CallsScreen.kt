package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.Db
import company.thetool.everything.data.int
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Loads the latest calls of the workspace, newest first; on failure the list is left as it was. */
suspend fun loadCalls(calls: MutableState<List<JsonObject>>, loaded: MutableState<Boolean>) {
    runCatching {
        Db.from("call_logs").select("*").orderDesc("created_at").limit(200).execute().json.objects()
    }.onSuccess { calls.value = it }
    CallDisposition.names = CallOption.dispositions().associate { it.id to it.name }
    loaded.value = true
}

/**
 * /calls: the call history with recordings, the caller-ID health and the phone numbers, as
 * tabs, and Queue, which opens the call queue (/calls/queue). `?tab=` picks the first tab; the
 * last one used is remembered.
 */
@Composable
fun CallsScreen(href: Href) {
    var tab by remember {
        mutableStateOf(href.param("tab") ?: EverythingApp.prefs.getString("calls.tab", "history")!!)
    }
    val nav = LocalNav.current
    Page(title = "Calls") { padding ->
        Column(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
            CapsuleTabs(
                options = listOf("history" to "History", "caller-id" to "Caller ID", "numbers" to "Numbers", "queue" to "Queue"),
                selected = tab,
                modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp),
            ) {
                if (it == "queue") return@CapsuleTabs nav.open("/calls/queue")
                tab = it
                EverythingApp.prefs.edit().putString("calls.tab", it).apply()
            }
            when (tab) {
                "caller-id" -> CallerIdHealth(padding.calculateBottomPadding())
                "numbers" -> PhoneNumbersView(padding.calculateBottomPadding())
                else -> CallHistory(padding.calculateBottomPadding())
            }
        }
    }
    // A call the backend held back until local presence is confirmed.
    val scope = rememberCoroutineScope()
    CallEngine.state.collectAsState().value.localPresencePending?.let { pending ->
        StandardSheet(onDismiss = CallEngine::clearLocalPresence) {
            SheetHeader("Call from a local number?", CallEngine::clearLocalPresence)
            Text(
                "None of your numbers matches the area code of " + PhoneFormat.display(pending.number) +
                    ". Confirm once and the workspace adds a local one to its pool for calls like this.",
                modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 14.dp),
                style = Type.sans(15.sp, color = Palette.secondary, lineHeight = 21.sp),
            )
            Row(
                modifier = Modifier.padding(GutterPadding).padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                QuietButton("Cancel", Modifier.weight(1f), CallEngine::clearLocalPresence)
                InkButton("Confirm and call", modifier = Modifier.weight(1f)) {
                    // Cleared first: the sheet goes, and the call is placed in the screen's scope.
                    CallEngine.clearLocalPresence()
                    scope.launch { callPendingParty(pending) }
                }
            }
        }
    }
}

@Composable
private fun CallHistory(bottom: androidx.compose.ui.unit.Dp) {
    val calls = remember { mutableStateOf(emptyList<JsonObject>()) }
    val loaded = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val direction = remember { mutableStateOf("all") }
    val disposition = remember { mutableStateOf("all") }
    val scope = rememberCoroutineScope()
    val playing by RecordingPlayer.state.collectAsState()
    LaunchedEffect(Unit) { loadCalls(calls, loaded) }
    // A finished call shows up without a manual refresh.
    val engine by CallEngine.state.collectAsState()
    LaunchedEffect(engine.lastCallLogId) { if (engine.lastCallLogId != null) loadCalls(calls, loaded) }

    // The picked outcome keeps its chip after its last call is deleted, so the filter can still be cleared.
    val dispositions = (calls.value.mapNotNull { it.str("disposition") } + disposition.value).filter { it != "all" }.distinct()
    val term = search.value.trim().lowercase()
    // A number typed as the app writes it ("(415) 555-0199") is matched by its digits.
    val digits = term.filter(Char::isDigit).takeIf { term.none(Char::isLetter) }.orEmpty()
    val shown = calls.value.filter { c ->
        (direction.value == "all" || c.str("direction") == direction.value) &&
            (disposition.value == "all" || c.str("disposition") == disposition.value) &&
            (term.isEmpty() || listOfNotNull(c.str("contact_name"), c.str("to_number"), c.str("from_number"))
                .any { it.lowercase().contains(term) || (digits.isNotEmpty() && it.filter(Char::isDigit).contains(digits)) })
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = bottom + 20.dp),
    ) {
        item(key = "filters") { CallHistoryListItem(search, dispositions, direction, disposition) }
        if (loaded.value && shown.isEmpty()) item(key = "empty") {
            Text(
                "No calls yet",
                Modifier.padding(Metrics.gutter),
                style = Type.sans(15.sp, Palette.secondary),
            )
        }
        items(shown, key = { it.str("id") ?: "" }) { c ->
            val id = c.str("id") ?: ""
            val outbound = c.str("direction") != "inbound"
            val number = (if (outbound) c.str("to_number") else c.str("from_number")) ?: ""
            Row(
                Modifier.padding(horizontal = Metrics.gutter, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        c.str("contact_name") ?: PhoneFormat.display(number),
                        style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                    )
                    Text(
                        listOfNotNull(
                            if (outbound) "Outbound" else "Inbound",
                            c.int("duration")?.let { CallTime.duration(it) },
                            CallTime.whenText(c.str("created_at")).takeIf { it.isNotEmpty() },
                        ).joinToString(" · "),
                        style = Type.sans(12.sp, Palette.secondary),
                    )
                    c.str("disposition")?.let { CallDispositionPill(it) }
                }
                if (c.str("recording_url") != null || c.str("recording_sid") != null) {
                    val on = playing.id == id && playing.playing
                    CallActionButton(Icon.mic, if (on) "Pause" else "Play", active = on) {
                        scope.launch(block = CallDetailToggleRecording(id))
                    }
                }
                CallActionButton(Icon.phone, "Call") {
                    scope.launch(block = CallDetailCallAction(CallEngine.Party(number, c.str("contact_name"), contactId = c.str("contact_id"))))
                }
                CallActionButton(Icon.trash, "Delete", onClick = CallDeleteClick(scope, calls, id, loaded))
            }
        }
    }
}
