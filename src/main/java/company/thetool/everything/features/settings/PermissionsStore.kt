/*
 * Holds the admin permission model as Compose state: profiles, members, default grants and
 * per-member overrides, all filled by one GET in load. Grant, override and assignment edits change
 * local state first and then send the request; if it throws, they show an error toast and call
 * load, which replaces local state with the server's copy. Profile creation and deletion change
 * local state only after their request returns. Grant and override keys join the owner id,
 * resource and action with colons.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Haptic

/** Role profiles and per-member assignment (the admin-only RBAC model). */
internal class PermissionsStore {
    /**
     * Set to true at the end of every load that returns, whatever status came back, so it marks a
     * finished fetch rather than a successful one.
     */
    var loaded by mutableStateOf(false)
    /**
     * Set on a 403 and never cleared anywhere in this class.
     */
    var forbidden by mutableStateOf(false)
    var profiles by mutableStateOf<List<PermissionsProfile>>(emptyList())
    var members  by mutableStateOf<List<PermissionsMember>>(emptyList())
    /** Default grants keyed by "profileId:resource:action" → scope. Seeded from the GET payload. */
    var grants   by mutableStateOf<Map<String, String>>(emptyMap())
    /** Per-member overrides keyed by "userId:resource:action" → scope. */
    var overrides by mutableStateOf<Map<String, String>>(emptyMap())

    suspend fun load() {
        // probe gives the status code and parsed body as a pair; only a 200 replaces the lists,
        // and any other status leaves earlier data in place.
        val (code, j) = SettingsHTTP.probe("GET", "/api/permissions")
        when (code) {
            200 -> {
                profiles  = j["profiles"].array.map  { PermissionsProfile.of(it) }
                members   = j["members"].array.map   { PermissionsMember.of(it) }
                // associate keeps the last row when two rows build the same key, so duplicate
                // profile/resource/action rows collapse to one scope.
                grants    = j["grants"].array.associate    {
                    "${it["profile_id"].str}:${it["resource"].str}:${it["action"].str}" to it["scope"].str
                }
                overrides = j["overrides"].array.associate {
                    "${it["user_id"].str}:${it["resource"].str}:${it["action"].str}" to it["scope"].str
                }
            }
            403  -> forbidden = true
            else -> Unit
        }
        loaded = true
    }

    /**
     * Admins always show "Full access", whatever their profileId; a null profileId, or one that
     * matches no loaded profile, falls back to "Default (Member)".
     */
    fun profileName(m: PermissionsMember): String = when {
        m.isAdmin    -> "Full access"
        else -> profiles.firstOrNull { it.id == m.profileId }?.name ?: "Default (Member)"
    }

    /**
     * The trailing colon in the prefix stops user "ab" from counting keys that belong to user
     * "abc".
     */
    fun overrideCount(userId: String): Int = overrides.keys.count { it.startsWith("$userId:") }

    /** Set one cell's grant level for a profile; a null scope changes nothing. */
    suspend fun setGrant(profileId: String, resource: String, action: String, scope: String?) {
        val s = scope ?: return
        grants = grants + ("$profileId:$resource:$action" to s)
        try {
            SettingsHTTP.put("/api/permissions/grants", mapOf(
                "profileId" to profileId, "resource" to resource, "action" to action, "scope" to s))
        } catch (_: Exception) { SettingsToaster.error("Failed to save permission"); load() }
    }

    /**
     * A non-null scope adds or replaces the key and sends a PUT; null removes the key and sends a
     * DELETE.
     */
    suspend fun setOverride(userId: String, resource: String, action: String, scope: String?) {
        val k = "$userId:$resource:$action"
        if (scope != null) {
            overrides = overrides + (k to scope)
            try {
                SettingsHTTP.put("/api/permissions/overrides", mapOf(
                    "userId" to userId, "resource" to resource, "action" to action, "scope" to scope))
            } catch (_: Exception) { SettingsToaster.error("Failed to save override"); load() }
        } else {
            overrides = overrides - k
            try {
                SettingsHTTP.delete("/api/permissions/overrides?userId=${SettingsHTTP.q(userId)}" +
                    "&resource=${SettingsHTTP.q(resource)}&action=${SettingsHTTP.q(action)}")
            } catch (_: Exception) { SettingsToaster.error("Failed to clear override"); load() }
        }
    }

    /** Create a profile and return its id, or null on failure. */
    suspend fun createProfile(name: String, description: String): String? {
        return try {
            val j = SettingsHTTP.post("/api/permissions/profiles",
                mapOf("name" to name, "description" to description))
            // The profile is appended only after the POST returns, so a failed create leaves the
            // list unchanged.
            val p = PermissionsProfile.of(j["profile"])
            profiles = profiles + p
            SettingsToaster.success("Created “${p.name}”")
            p.id
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to create profile")
            null
        }
    }

    suspend fun deleteProfile(p: PermissionsProfile): Boolean =
        try {
            SettingsHTTP.delete("/api/permissions/profiles?id=${SettingsHTTP.q(p.id)}")
            profiles = profiles.filter { it.id != p.id }
            // Members who were on the deleted profile get a null profileId, which profileName
            // shows as "Default (Member)" unless they are admins.
            members  = members.map { if (it.profileId == p.id) it.copy(profileId = null) else it }
            SettingsToaster.success("Profile deleted")
            true
        } catch (e: Exception) { SettingsToaster.error(e, "Failed to delete"); false }

    suspend fun assign(memberId: String, profileId: String) {
        // The new profile shows at once; if the PATCH throws, load restores the server's
        // assignment.
        members = members.map { if (it.id == memberId) it.copy(profileId = profileId) else it }
        try {
            SettingsHTTP.patch("/api/permissions/members",
                mapOf("memberId" to memberId, "profileId" to profileId))
            Haptic.success()
        } catch (_: Exception) { SettingsToaster.error("Failed to assign profile"); load() }
    }
}
