/*
 * Shows the user's routines in a list and one routine with its runs, and fetches the routine data
 * from the server. The list screen loads once into a nullable list, where null shows a loading
 * skeleton and empty shows a note. Tapping a template below the list posts a new routine and
 * navigates to its detail page. The detail screen keeps the routine, its runs and a failure flag
 * keyed by id. Its bar actions (run, pause or resume, delete) each call the API in the screen's
 * coroutine scope and then reload, replace the routine from the response, or navigate back.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * Accepts either a wrapped answer with a "routines" array or a bare array: when the "routines"
 * field yields no rows, the whole response is read as the array. Any failure gives null, which the
 * caller turns into an empty list plus the failed flag.
 */
private suspend fun loadRoutines(): List<J>? =
    runCatching { J(Api.getJson("/api/routines")).let { it["routines"].array.ifEmpty { it.array } } }.getOrNull()

/** A routine row: glyph, name, schedule summary, and its last run's status. */
@Composable
private fun RoutineRow(r: J, onClick: () -> Unit) {
    Row(
        Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card)
            .tap(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoutineGlyph(r["icon"].text, r["icon_color"].text, size = 34.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(r["name"].text ?: "Untitled routine", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
            // A routine counts as paused only when an "enabled" value is present and isn't true;
            // with no "enabled" field it is treated as active. For example, {"enabled": false}
            // renders "Paused · " before the schedule summary, and a missing field renders the
            // summary alone.
            val paused = r["enabled"].raw != null && !r["enabled"].bool
            Text((if (paused) "Paused · " else "") + RoutineSchedule.summary(r["schedule"]),
                style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)), maxLines = 1)
        }
        // The status pill appears only when a status can be derived from the last run; otherwise
        // the row ends after the text column.
        RoutineRunStatus.of(r["last_run"])?.let { DotPill(it.label, it.color) }
    }
}

// ─── List screen (/routines) ───

@Composable
fun RoutinesScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    var routines by remember { mutableStateOf<List<J>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Runs once per composition. On failure the `also` sets failed before routines is assigned, so
    // by the time the empty list triggers a recomposition the flag already picks the "Couldn't
    // load" note over the "No routines yet" note.
    LaunchedEffect(Unit) { routines = loadRoutines() ?: emptyList<J>().also { failed = true } }

    /** Saves a routine from the template and opens it. */
    fun add(t: RoutineTemplate) {
        // Runs in the screen's scope, so leaving the screen cancels a pending save.
        scope.launch {
            try {
                // The template's fields are copied into a plain map as the request body, with
                // enabled set to true so the new routine starts active.
                val body = mapOf(
                    "name" to t.name, "description" to t.description, "prompt" to t.prompt,
                    "schedule" to t.schedule, "icon" to t.icon, "icon_color" to t.iconColor,
                    "template_key" to t.key, "enabled" to true,
                )
                // A response without an id ends the coroutine quietly: no navigation and no toast.
                val id = J(Api.postJson("/api/routines", body))["id"].text ?: return@launch
                nav.open("/routines/$id")
            } catch (_: Exception) {
                // Any other failure, network or parse, only shows a toast, and the list is left as
                // it was.
                Toasts.error("Failed to add routine")
            }
        }
    }

    Page(title = "Routines") { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copied into a local so the delegated state can be smart-cast in the branches below.
            val list = routines
            when {
                list == null -> item { ListSkeleton(rows = 3) }
                list.isEmpty() -> item {
                    QuietNote(if (failed) "Couldn't load routines." else "No routines yet. Pick a template below to have the agent run it on a schedule.")
                }
                else -> items(list, key = { it["id"].text ?: it.hashCode() }) { r ->
                    RoutineRow(r) { nav.open("/routines/${r["id"].text.orEmpty()}") }
                }
            }
            // The templates section is always rendered after the routines part, whether the list
            // is loading, empty, failed or filled.
            item { GroupLabel("Templates") }
            items(RoutineTemplate.all, key = { it.key }) { t ->
                Row(
                    Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card)
                        .tap { add(t) }.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RoutineGlyph(t.icon, t.iconColor, size = 34.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(t.name, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                        Text(t.description, maxLines = 2, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                        Text(RoutineSchedule.summary(t.schedule), style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
                    }
                }
            }
        }
    }
}

// ─── Detail screen (/routines/<id>) ───

@Composable
fun RoutineDetailScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // All three states are keyed by id, so opening another routine starts again from null, no runs
    // and not failed.
    var routine by remember(id) { mutableStateOf<J?>(null) }
    var runs by remember(id) { mutableStateOf<List<J>>(emptyList()) }
    var failed by remember(id) { mutableStateOf(false) }

    suspend fun load() {
        // The two fetches are separate: a failed routine fetch sets failed but keeps any routine
        // already shown.
        runCatching { routine = J(Api.getJson("/api/routines/$id")) }.onFailure { failed = true }
        // A failed runs fetch is ignored and leaves the previous runs in place. Like the list, it
        // accepts a "runs" wrapper or a bare array.
        runCatching { runs = J(Api.getJson("/api/routines/$id/runs")).let { it["runs"].array.ifEmpty { it.array } } }
    }
    // Loads again whenever id changes.
    LaunchedEffect(id) { load() }

    val r = routine
    // Uses the same rule as the row: a missing "enabled" field means enabled, and no routine yet
    // gives false.
    val enabled = r != null && (r["enabled"].raw == null || r["enabled"].bool)
    // The bar has no actions until the routine has loaded, so none of them can run against a null
    // routine.
    val actions = if (r == null) emptyList() else listOf(
        PageBarAction(label = "Run now", icon = Icon.play, run = {
            scope.launch {
                try {
                    // Queues a run by posting a pending run, then reloads both the routine and its
                    // runs so the new run appears in the list.
                    Api.postJson("/api/routines/$id/runs", mapOf("status" to "pending"))
                    Toasts.show("Routine queued")
                    load()
                } catch (_: Exception) {
                    Toasts.error("Failed to run routine")
                }
            }
        }),
        PageBarAction(label = if (enabled) "Pause" else "Resume", icon = if (enabled) Icon.pause else Icon.play, run = {
            scope.launch {
                try {
                    // Sends the inverse of the state shown when the bar was composed. The PATCH
                    // response replaces the routine, which flips the label, icon and "Paused · "
                    // prefix. A failure leaves the routine unchanged.
                    routine = J(Api.patchJson("/api/routines/$id", mapOf("enabled" to !enabled)))
                } catch (_: Exception) {
                    Toasts.error("Failed to update routine")
                }
            }
        }),
        PageBarAction(label = "Delete", icon = Icon.trash, run = {
            scope.launch {
                try {
                    Api.deleteJson("/api/routines/$id")
                    Toasts.show("Routine deleted")
                    // Navigates back only after the delete succeeds. A failure keeps the user on
                    // the page with a toast.
                    nav.back()
                } catch (_: Exception) {
                    Toasts.error("Failed to delete routine")
                }
            }
        }),
    )

    Page(title = r?.get("name")?.text ?: "Routine", actions = actions) { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Until the routine loads, the column has only this status item; the return stops the
            // rest of the list from being emitted.
            if (r == null) {
                // Shows the error note once failed is set, and a spinner otherwise.
                item { if (failed) QuietNote("Couldn't load routine.") else CenteredProgress() }
                return@LazyColumn
            }
            item {
                Row(Modifier.padding(horizontal = Metrics.gutter), horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    RoutineGlyph(r["icon"].text, r["icon_color"].text, size = 48.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(r["name"].text ?: "Untitled routine", style = Type.sans(22.sp, FontWeight.Bold, Palette.ink))
                        Text((if (enabled) "" else "Paused · ") + RoutineSchedule.summary(r["schedule"]),
                            style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.6f)))
                    }
                }
            }
            item {
                Column(
                    Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth()
                        .background(Palette.card, ContinuousShape(Metrics.webCardRadius)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Prompt", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                    Text(r["prompt"].string.orEmpty(), style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.8f)))
                }
            }
            item { GroupLabel("Runs") }
            // The note and the runs loop are both emitted, but only one of them produces rows.
            if (runs.isEmpty()) item { QuietNote("No runs yet.") }
            items(runs) { run ->
                Row(Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    RoutineRunStatus.of(run)?.let { DotPill(it.label, it.color) }
                    // Uses the start time when present, otherwise the creation time. A run with
                    // neither shows an empty label.
                    Text((run["started_at"].date ?: run["created_at"].date)?.let { AreaFormat.monthDayTime(it) }.orEmpty(),
                        Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.6f)))
                }
            }
        }
    }
}
