/*
 * Holds the state behind a goals screen as Compose observable values: the filter choices, the
 * loaded attainments, and the metrics, teams, members and workspace used to interpret them.
 * loadShared reads the profile first, then fetches the other lookups concurrently. load fetches
 * attainments for the current period. filtered and owner read both sets of data, so they give
 * complete results only after both loads have run.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class GoalsModel {
    /**
     * Period is built into the attainment URL, so a change takes effect only after load is called
     * again.
     */
    var period by mutableStateOf("monthly")
    var scopeFilter by mutableStateOf("mine")
    var teamId by mutableStateOf("")
    var view by mutableStateOf("gallery")
    var search by mutableStateOf("")
    var sort by mutableStateOf("name")
    var attainments by mutableStateOf<List<J>>(emptyList())
        private set
    var metrics by mutableStateOf<List<J>>(emptyList())
        private set
    var teams by mutableStateOf<List<J>>(emptyList())
        private set
    var members by mutableStateOf<List<J>>(emptyList())
        private set
    var workspace by mutableStateOf(J.Null)
        private set
    var userId by mutableStateOf<String?>(null)
        private set
    var loaded by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    /**
     * A goal whose id is in this set is hidden from filtered at once, without waiting for a
     * reload.
     */
    var pendingDeletes by mutableStateOf(setOf<String>())
    var deleteToken: String? = null

    suspend fun loadShared() = coroutineScope {
        val profile = InsightService.profile()
        userId = profile["id"].text
        // A response that is not ok becomes null here, which the code below turns into an empty
        // list.
        val metricsRequest = async { InsightCache.load("/api/goals/metrics", 15000L).takeIf { it.ok }?.json }
        val teamsRequest = async { InsightCache.load("/api/teams", 15000L).takeIf { it.ok }?.json }
        val workspaceId = profile["workspace_id"].text
        // Members and workspace are only fetched when the profile has a workspace id; otherwise
        // they keep their previous values.
        if (workspaceId != null) {
            val membersRequest = async { loadMembers(workspaceId) }
            val workspacesRequest = async { loadWorkspace(workspaceId) }
            members = membersRequest.await() ?: emptyList()
            // If loadWorkspace returns null or an empty list, a placeholder with the profile's
            // workspace id and the name "Workspace" is used.
            workspace = workspacesRequest.await()?.firstOrNull()
                ?: J.of(mapOf("id" to workspaceId, "name" to "Workspace"))
        }
        metrics = metricsRequest.await()?.array ?: emptyList()
        teams = teamsRequest.await()?.array ?: emptyList()
    }

    suspend fun load(force: Boolean = false) {
        try {
            if (force) InsightCache.invalidate("/api/goals/attainment")
            val response = InsightCache.load("/api/goals/attainment?period=$period", 15000L)
            // Attainments are taken from the body even when the response is not ok, alongside the
            // failure message.
            attainments = response.json.array
            failure = if (response.ok) null else response.json["error"].text ?: "Something went wrong."
        } catch (error: Exception) {
            failure = error.message
        }
        // Loaded becomes true whether the request succeeded, returned an error or threw.
        loaded = true
    }

    val filtered: List<J>
        get() {
            // Teams the current user belongs to
            val myTeamIds = teams
                .filter { team -> team["members"].array.any { it["user_id"].text == userId } }
                .mapNotNull { it["id"].text }
            // Metrics without a key are skipped and a missing category becomes an empty string;
            // with duplicate keys, the last one wins.
            val categoryByKey = metrics.mapNotNull { metric ->
                metric["key"].text?.let { key -> key to (metric["category"].text ?: "") }
            }.toMap()
            val query = search.trim().lowercase()
            return attainments.filter { attainment ->
                val goal = attainment["goal"]
                if (goal["id"].str in pendingDeletes) return@filter false
                val scoped = when (scopeFilter) {
                    "mine" -> goal["scope"].text == "user" && goal["scope_id"].text == userId
                    "team" -> goal["scope"].text == "team" &&
                        if (teamId.isNotEmpty()) goal["scope_id"].text == teamId
                        else goal["scope_id"].str in myTeamIds

                    "workspace" -> goal["scope"].text == "workspace"
                    else -> true
                }
                if (!scoped) return@filter false
                // Since the query is trimmed, a search of only spaces keeps every goal that passed
                // the scope check.
                if (query.isEmpty()) return@filter true
                val metric = attainment["metric"]
                // Match the query against goal name, metric label, metric key and metric category
                listOf(
                    goal["name"].str.lowercase(),
                    metric["label"].str.lowercase(),
                    metric["key"].str.lowercase(),
                    (categoryByKey[metric["key"].str] ?: "").lowercase()
                ).any { it.contains(query) }
            }
        }

    /**
     * Derives the display name and avatar of the goal's owner from loadShared data; only user
     * owners can have an avatar.
     */
    fun owner(goal: J): GoalOwner = when (goal["scope"].text) {
        "workspace" -> GoalOwner(
            kind = "workspace",
            name = workspace["name"].text ?: "Workspace",
            avatar = null
        )

        "team" -> {
            // A team id missing from teams falls back to the name "Team".
            val team = teams.firstOrNull { it["id"].text == goal["scope_id"].text }
            GoalOwner(
                kind = "team",
                name = team?.get("name")?.text ?: "Team",
                avatar = null
            )
        }

        else -> {
            // Any scope other than workspace or team is treated as a user. The name prefers
            // full_name, then email, then "Member".
            val memberProfile = members.firstOrNull { it["id"].text == goal["scope_id"].text }
            GoalOwner(
                kind = "user",
                name = memberProfile?.get("full_name")?.text ?: memberProfile?.get("email")?.text ?: "Member",
                avatar = memberProfile?.get("avatar_url")?.text
            )
        }
    }

    companion object {
        val periods = listOf("daily", "weekly", "monthly", "quarterly", "yearly")
        fun periodLabel(p: String) = InsightFormat.capitalized(p)
        /**
         * An unknown period is returned unchanged; for example, periodNoun("hourly") gives
         * "hourly".
         */
        fun periodNoun(p: String) = mapOf(
            "daily" to "day",
            "weekly" to "week",
            "monthly" to "month",
            "quarterly" to "quarter",
            "yearly" to "year"
        )[p] ?: p
    }
}
