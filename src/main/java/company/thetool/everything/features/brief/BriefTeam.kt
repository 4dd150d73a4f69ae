/*
 * Lets the user switch the brief between their own, the team's and one member's scope, and shows a
 * scoped brief. The switcher reads and writes the shared BriefScopeSelection value and label, and
 * lists the other workspace members, loaded once, as personal scopes. ScopedBriefContent splits
 * the scope into kind and key and loads the brief through teamBriefPost whenever the scope
 * changes. It holds the JSON answer, the parsed refs and any error in states that start over per
 * scope, and draws sections from the payload. teamBriefDecide posts a decision, then reads the
 * brief again by GET. Both helpers clear the error on success, while a failure sets a message and
 * leaves the last data in place.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.glass
import java.net.URLEncoder
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// The brief's scopes: the user's own brief (no scope), the team's or one member's, read at
// /api/home/brief/team. A scope value is "kind:key", e.g. "team:<workspace id>" or "personal:<user id>".

/** The switcher over the hero: the user's own brief, the team's, or another member's. */
@Composable
internal fun BriefScopeSwitcher() {
    // Reading the shared selection here makes the switcher recompose when any menu item changes
    // it.
    val current = BriefScopeSelection.value
    val members = remember { mutableStateOf<List<BriefScope>>(emptyList()) }
    // Until this fetch completes, the menu offers only "My brief" and, with a workspace, "My
    // team".
    LaunchedEffect(Unit) { members.value = memberScopes() }
    // The trigger shows the stored label if there is one. Otherwise it shows "Me" with no scope
    // and "Team" with any other scope.
    GlassMenu(
        trigger = {
            Text(
                BriefScopeSelection.label ?: if (current == null) "Me" else "Team",
                modifier = Modifier.glass(capsule).padding(horizontal = 12.dp, vertical = 6.dp),
                style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
            )
        },
        items = {
            item("My brief", selected = current == null) {
                // Value and label always change together, so the trigger text follows the
                // selection.
                BriefScopeSelection.value = null
                BriefScopeSelection.label = null
            }
            AppSession.workspaceId?.let { ws ->
                item("My team", selected = current == "team:$ws") {
                    // The team scope is keyed by workspace id. The workspace name may be null, and
                    // the trigger then falls back to "Team".
                    BriefScopeSelection.value = "team:$ws"
                    BriefScopeSelection.label = AppSession.workspaceName
                }
            }
            members.value.forEach { m ->
                item(m.label, selected = current == "${m.kind}:${m.key}") {
                    // The value is built exactly as in the selected check above, so the chosen
                    // member shows as selected.
                    BriefScopeSelection.value = "${m.kind}:${m.key}"
                    BriefScopeSelection.label = m.label
                }
            }
        },
    )
}

/** The workspace's other members, each as a personal scope. */
private suspend fun memberScopes(): List<BriefScope> = runCatching {
    // Any failure in the request or in reading the JSON yields an empty list. The id comes from
    // user_id first, then id, and entries with neither are dropped.
    Api.getJson("/api/workspace/members").list("members").mapNotNull { m ->
        val id = m.s("user_id") ?: m.s("id") ?: return@mapNotNull null
        // The signed-in user is left out, since "My brief" already covers them.
        if (id == AppSession.userId) return@mapNotNull null
        // The name falls back from full_name to the profile's full_name to email. A member with
        // none of these is dropped.
        val name = m.s("full_name") ?: m.o("profile")?.s("full_name") ?: m.s("email") ?: return@mapNotNull null
        BriefScope("personal", id, name, m.s("role"), m.o("profile")?.s("avatar_url"))
    }
}.getOrDefault(emptyList())

/** The brief for a scope: its direction (goals), the people in it and the actions needing a nod. */
@Composable
internal fun ScopedBriefContent(scoped: String) {
    // "personal:u42" gives kind "personal" and key "u42". A value with no colon becomes the kind,
    // and the key is empty.
    val kind = scoped.substringBefore(':')
    val scopeKey = scoped.substringAfter(':', "")
    val tz = BriefService.timeZone
    // Each part is URL-encoded because this query string is appended to the GET that
    // teamBriefDecide makes.
    val query = "kind=${enc(kind)}&scopeKey=${enc(scopeKey)}&tz=${enc(tz)}"
    // These states are keyed on the scope, so switching scope clears them. The old scope's brief
    // and error never show under the new one.
    val data = remember(scoped) { mutableStateOf<JsonElement?>(null) }
    val refs = remember(scoped) { mutableStateOf<BriefRefIndex?>(null) }
    val error = remember(scoped) { mutableStateOf<String?>(null) }
    val regenerating = remember(scoped) { mutableStateOf(false) }
    // Not keyed, and reassigned on every recomposition from the parsed refs, falling back to an
    // empty index until refs arrive.
    val index = remember { mutableStateOf(BriefRefIndex()) }
    index.value = refs.value ?: BriefRefIndex()
    val scope = rememberCoroutineScope()
    // Runs once per scope value. The empty extra map makes this a plain fetch.
    LaunchedEffect(scoped) { teamBriefPost(kind, scopeKey, tz, data, refs, error, emptyMap()) }

    val brief = data.value?.o("brief")
    val payload = brief?.o("payload")
    // A members value that is missing or not an object is treated as empty.
    val members = (data.value?.o("members") as? JsonObject).orEmpty()
    Column(Modifier.fillMaxWidth()) {
        error.value?.let {
            Text(it, Modifier.padding(horizontal = Metrics.gutter, vertical = 16.dp), style = Type.sans(14.sp, color = Palette.danger))
        }
        when {
            // The skeleton shows only while nothing is loaded and there is no error. With an error
            // and no brief, only the error text appears.
            brief == null || payload == null -> if (error.value == null) {
                Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 16.dp)) {
                    SkeletonPulse { Box(Modifier.fillMaxWidth().height(120.dp).background(Palette.ink.copy(alpha = 0.08f), RoundedCornerShape(12.dp))) }
                }
            }
            else -> {
                payload.o("direction")?.let { direction ->
                    BriefSection(label = "Direction") {
                        DividedCard {
                            direction.s("summary")?.let {
                                HeadlineText(it, index.value, Modifier.padding(horizontal = 16.dp, vertical = 14.dp), fontSize = 14f)
                            }
                            for (goal in direction.list("goals")) {
                                Hairline()
                                GoalRow(goal)
                            }
                            val unwritten = direction.list("unwritten")
                            if (unwritten.isNotEmpty()) {
                                Hairline()
                                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(
                                        "CHASED, NOT WRITTEN DOWN",
                                        style = Type.sans(10.5.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.45f)).copy(letterSpacing = 1.2.sp),
                                    )
                                    // Entries in unwritten that are not primitives are drawn as
                                    // empty lines.
                                    unwritten.forEach { DotLine((it as? JsonPrimitive)?.content ?: "", Color(0xFFF59E0B).copy(alpha = 0.8f)) }
                                }
                            }
                        }
                    }
                }
                if (payload.list("people").isNotEmpty()) {
                    BriefSection(label = "The team") {
                        DividedCard { TeamMemberList(payload, members, index) }
                    }
                }
                if (payload.list("actions").isNotEmpty()) {
                    BriefSection(label = "Needs a nod") {
                        DividedCard { TeamBriefViewItemContent(payload, scope, brief, data, refs, query, error) }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(top = 18.dp)) {
                    Spacer(Modifier.weight(1f))
                    // A rewrite launches only while regenerating is false. It runs in this
                    // composition's scope, so it is cancelled if the content leaves composition.
                    QuietButton(if (regenerating.value) "Rewriting…" else "Rewrite", onClick = {
                        if (!regenerating.value) scope.launch { teamBriefRegenerate(regenerating, kind, scopeKey, tz, data, refs, error) }
                    })
                }
            }
        }
    }
}

/**
 * Form-style encoding, so a space becomes "+" and a colon becomes "%3A".
 */
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

/** POSTs for the scope's brief ([extra] adds e.g. force) and takes the answer into the states. */
internal suspend fun teamBriefPost(
    kind: String,
    scopeKey: String,
    tz: String,
    data: MutableState<JsonElement?>,
    refs: MutableState<BriefRefIndex?>,
    error: MutableState<String?>,
    extra: Map<String, Any?>,
) {
    try {
        // Entries in extra come after the base keys, so an extra key with the same name replaces
        // kind, scopeKey or tz. The request may wait up to 90 seconds.
        val el = Api.postJson("/api/home/brief/team", mapOf("kind" to kind, "scopeKey" to scopeKey, "tz" to tz) + extra, timeoutSec = 90)
        data.value = el
        // The refs are parsed from the same answer, so they always match the stored data.
        refs.value = BriefRefIndex.parse(el.o("refs"))
        error.value = null
    } catch (e: Exception) {
        // On failure, data and refs keep their earlier values. The message comes from Api.Failure,
        // with a generic fallback.
        error.value = (e as? Api.Failure)?.message ?: "Could not load this brief"
    }
}

/** Sends an approve/dismiss [decision] for [item] of [brief], then reads the scope's brief again. */
internal suspend fun teamBriefDecide(
    brief: JsonElement,
    query: String,
    data: MutableState<JsonElement?>,
    refs: MutableState<BriefRefIndex?>,
    error: MutableState<String?>,
    item: JsonElement,
    decision: String,
) {
    try {
        // The decision names the brief by its id and the action by the item's id.
        Api.postJson(
            "/api/home/brief/action",
            mapOf("briefId" to brief.s("id"), "actionId" to item.s("id"), "decision" to decision),
        )
        // The re-read is a GET with the pre-encoded query, not the POST that teamBriefPost makes,
        // so it carries no extra options.
        val el = Api.getJson("/api/home/brief/team?$query")
        data.value = el
        refs.value = BriefRefIndex.parse(el.o("refs"))
        error.value = null
    } catch (e: Exception) {
        // A failure in either the decision or the re-read sets this message and leaves the shown
        // brief unchanged.
        error.value = (e as? Api.Failure)?.message ?: "Could not save that"
    }
}
