/*
 * Holds the state behind the workspace users settings screen: members, invitations, join requests,
 * teams, billing and working days, as Compose state so the UI recomposes on each change. load()
 * fills everything, and the derived getters rows and visibleRows rebuild the table from the raw
 * lists plus the search, filter and sort fields each time they are read. Action methods call the
 * HTTP or DB layer, report the result through a toast and, on success, mostly reload the affected
 * list so the state reflects the server.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class UsersStore {
    var members by mutableStateOf<List<UsersMember>>(emptyList())
    var invitations by mutableStateOf<List<SJ>>(emptyList())
    var joinRequests by mutableStateOf<List<SJ>>(emptyList())
    var teams by mutableStateOf<List<UsersTeam>>(emptyList())
    var billing by mutableStateOf<SJ?>(null)
    var teamLoaded by mutableStateOf(false)
    var teamsLoaded by mutableStateOf(false)
    var currentUserId by mutableStateOf("")

    var search by mutableStateOf("")
    var statusFilter by mutableStateOf<String?>(null)
    var roleFilter by mutableStateOf<String?>(null)
    var teamFilter by mutableStateOf<String?>(null)
    var sortColumn by mutableStateOf("name")
    var sortAscending by mutableStateOf(true)

    // working days
    var workingDays by mutableStateOf(listOf(1, 2, 3, 4, 5))
    var savedWorkingDays by mutableStateOf(listOf(1, 2, 3, 4, 5))
    var workingDaysLoaded by mutableStateOf(false)
    var savingDays by mutableStateOf(false)

    val currentMember get() = members.find { it.userId == currentUserId }
    /**
     * The getter is renamed for the JVM because the property and the isAdminOrOwner() function
     * below would otherwise both compile to the same JVM method signature.
     */
    @get:JvmName("adminOrOwner")
    val isAdminOrOwner get() = currentMember?.role in setOf("owner", "admin")

    fun isAdminOrOwner(): Boolean = isAdminOrOwner
    /**
     * A null billing object yields false, so the subscription counts as active only when the plan
     * is "paid" and the status is anything but "canceled".
     */
    val subscriptionActive get() = billing?.let { it["plan"].string == "paid" && it["status"].string != "canceled" } ?: false

    // ── load ──

    suspend fun load() = coroutineScope {
        // The session must load before currentUserId is copied from it, because currentMember and
        // the isSelf flag on rows depend on that id.
        SettingsSession.load()
        currentUserId = SettingsSession.userId
        // run the four loads in parallel
        val team = async { loadTeamStep() }
        val teamList = async { loadTeamsStep() }
        val days = async { loadWorkingDaysStep() }
        val extra = async { loadBillingStep() }
        // Inside coroutineScope, an exception from any one step cancels the others and propagates
        // out of load().
        team.await(); teamList.await(); days.await(); extra.await()
    }

    suspend fun loadTeam() {
        // If the request fails, the previous members, invitations and requests are kept, but
        // teamLoaded is still set so the UI stops waiting.
        runCatching { SettingsHTTP.get("/api/workspace/members") }.getOrNull()?.let { d ->
            members = d["members"].array.map(UsersMember::of)
            invitations = d["invitations"].array
            joinRequests = d["joinRequests"].array
        }
        teamLoaded = true
    }

    suspend fun loadTeams() {
        SettingsHTTP.tryGet("/api/teams")?.let { teams = it.array.map(UsersTeam::of) }
        teamsLoaded = true
    }

    suspend fun loadWorkingDays() {
        // Without a workspace id the method returns early, leaving workingDaysLoaded false.
        val wid = SettingsSession.workspaceId ?: return
        val ws = runCatching {
            SettingsDB.json(Db.from("workspaces").select("working_days").eq("id", wid).single())
        }.getOrNull()
        val days = ws?.get("working_days")?.array?.mapNotNull { it.int }?.sorted().orEmpty()
        // A failed query or a stored empty list both fall back to days 1 through 5, and the result
        // is sorted, so [5,1,3] becomes [1,3,5].
        workingDays = days.ifEmpty { listOf(1, 2, 3, 4, 5) }
        // Keeps a copy of the last loaded or saved days, which the editable workingDays can be
        // compared against.
        savedWorkingDays = workingDays
        workingDaysLoaded = true
    }

    // ── selectors ──

    val rows: List<UsersRow> get() {
        val teamIdsByUser = mutableMapOf<String, MutableList<String>>()
        val teamNamesByUser = mutableMapOf<String, MutableList<String>>()
        // Inverts team membership, so teams A{u1,u2} and B{u1} give u1 the ids [A,B] and u2 the id
        // [A].
        for (t in teams) for (uid in t.memberIds) {
            teamIdsByUser.getOrPut(uid) { mutableListOf() }.add(t.id)
            teamNamesByUser.getOrPut(uid) { mutableListOf() }.add(t.name)
        }
        val nameById = members.associate { it.userId to it.name } // display name by user id, for the Manager cell
        // A member is "active" only when it has signed in at least once and is not locked;
        // otherwise it is "inactive", whatever its role.
        val memberRows = members.map { m ->
            UsersRow(key = "m-${m.id}", isInvite = false,
                status = if (m.lastSignIn != null && !m.locked) "active" else "inactive",
                name = m.name, email = m.email, avatar = m.avatar, role = m.role,
                teamIds = teamIdsByUser[m.userId].orEmpty(), teamNames = teamNamesByUser[m.userId].orEmpty(),
                joinedAt = m.createdAt, isSelf = m.userId == currentUserId, userId = m.userId, memberId = m.id, invitationId = null,
                seatPaid = m.seatPaid, locked = m.locked, reportsTo = m.reportsTo, managerName = m.reportsTo?.let { nameById[it] }, department = m.department,
            )
        }
        // Invitations become rows with status "invited", the email used as the name, and role
        // defaulting to "member"; they follow all member rows.
        val inviteRows = invitations.map { i ->
            UsersRow(key = "i-${i["id"].str}", isInvite = true, status = "invited",
                name = i["email"].str, email = i["email"].str, avatar = null, role = i["role"].string ?: "member",
                teamIds = emptyList(), teamNames = emptyList(),
                joinedAt = i["created_at"].str, isSelf = false, userId = null, memberId = null, invitationId = i["id"].str,
                seatPaid = false, locked = false, reportsTo = null, managerName = null, department = null)
        }
        return memberRows + inviteRows
    }

    val visibleRows: List<UsersRow> get() {
        var out = rows
        val q = search.trim().lowercase()
        // Search is case-insensitive and matches a substring of either the name or the email.
        if (q.isNotEmpty()) out = out.filter { it.name.lowercase().contains(q) || it.email.lowercase().contains(q) }
        statusFilter?.let { f -> out = out.filter { it.status == f } }
        roleFilter?.let { f -> out = out.filter { it.role == f } }
        teamFilter?.let { f -> out = out.filter { it.teamIds.contains(f) } }
        // Every sort key is a string, so "joined" orders by the raw createdAt text, and rows with
        // no manager or department sort as blank.
        fun keyOf(r: UsersRow) = when (sortColumn) {
            "joined" -> r.joinedAt; "status" -> r.status; "role" -> r.role; "email" -> r.email.lowercase()
            "teams" -> r.teamNames.joinToString(", ").lowercase()
            "manager" -> (r.managerName ?: "").lowercase()
            "department" -> (r.department ?: "").lowercase()
            else -> r.name.lowercase()
        }
        // sortedBy is stable, so rows with equal keys keep their order, which puts members before
        // invitations.
        out = if (sortAscending) out.sortedBy { keyOf(it) } else out.sortedByDescending { keyOf(it) }
        return out
    }

    /**
     * Trims names and drops blanks before deduplicating, so " Sales" and "Sales" merge, but
     * "sales" stays separate.
     */
    val departmentSuggestions: List<String> get() =
        members.mapNotNull { it.department?.trim()?.takeIf { d -> d.isNotEmpty() } }.distinct().sorted()

    // ── actions ──

    suspend fun changeRole(memberId: String, role: String) {
        // Errors are caught and shown as a toast rather than rethrown, so callers never see a
        // failure; the members list is only reloaded after a successful patch.
        try { SettingsHTTP.patch("/api/workspace/members", mapOf("memberId" to memberId, "role" to role)); SettingsToaster.success("Role updated"); loadTeam() }
        catch (e: Exception) { SettingsToaster.error("Failed to update role") }
    }
    suspend fun setOrg(body: Map<String, Any?>) {
        try { SettingsHTTP.patch("/api/workspace/members/org", body); Haptic.success(); loadTeam() }
        catch (e: Exception) { SettingsToaster.error(e, "Failed to update") }
    }
    suspend fun removeMember(memberId: String) {
        try { SettingsHTTP.delete("/api/workspace/members", mapOf("memberId" to memberId)); SettingsToaster.success("Member removed"); loadTeam() }
        catch (e: Exception) { SettingsToaster.error(e, "Failed to remove member") }
    }
    suspend fun cancelInvite(id: String) {
        try { SettingsHTTP.delete("/api/workspace/invite/$id"); SettingsToaster.success("Invitation cancelled"); loadTeam() }
        catch (e: Exception) { SettingsToaster.error("Failed to cancel invitation") }
    }
    suspend fun resendInvite(id: String) {
        // No reload follows a resend; the toast names the address only if the response includes an
        // email field.
        try { val d = SettingsHTTP.send("POST", "/api/workspace/invite/$id"); SettingsToaster.success(d["email"].text?.let { "Invitation resent to $it" } ?: "Invitation resent") }
        catch (e: Exception) { SettingsToaster.error(e, "Failed to resend invitation") }
    }
    suspend fun respond(requestId: String, approve: Boolean) {
        // Approving or rejecting a request changes the member and request lists, so the whole team
        // data is reloaded.
        try { SettingsHTTP.patch("/api/workspace/join-requests/$requestId", mapOf("action" to if (approve) "approve" else "reject")); SettingsToaster.success(if (approve) "Join request approved" else "Join request rejected"); loadTeam() }
        catch (e: Exception) { SettingsToaster.error(e, if (approve) "Failed to approve" else "Failed to reject") }
    }

    /**
     * A null id creates a team with POST, and a non-null id updates it with PATCH; the Boolean
     * tells the caller whether the save succeeded.
     */
    suspend fun saveTeam(id: String?, name: String, description: String, memberIds: List<String>): Boolean {
        return try {
            val body = mapOf("name" to name, "description" to description, "member_ids" to memberIds)
            if (id != null) SettingsHTTP.patch("/api/teams/$id", body) else SettingsHTTP.post("/api/teams", body)
            SettingsToaster.success(if (id == null) "Team created" else "Team updated"); loadTeams()
            true
        } catch (e: Exception) {
            SettingsToaster.error("Save failed")
            false
        }
    }
    suspend fun deleteTeam(id: String) {
        try { SettingsHTTP.delete("/api/teams/$id"); SettingsToaster.success("Team deleted"); loadTeams() }
        catch (e: Exception) { SettingsToaster.error("Delete failed") }
    }

    suspend fun saveWorkingDays() {
        val wid = SettingsSession.workspaceId ?: return
        // Saving an empty selection is refused with an error toast, and nothing is sent.
        if (workingDays.isEmpty()) { SettingsToaster.error("Pick at least one working day"); return }
        // savingDays stays true while the update is in flight and is reset after the try block on
        // both success and failure.
        savingDays = true
        // savedWorkingDays changes only once the update succeeds, so a failed save keeps the
        // edited days still marked unsaved.
        try { SettingsDB.update("workspaces", mapOf("working_days" to workingDays), id = wid); SettingsToaster.success("Working days updated"); savedWorkingDays = workingDays }
        catch (e: Exception) { SettingsToaster.error("Failed to save working days") }
        savingDays = false
    }
}
