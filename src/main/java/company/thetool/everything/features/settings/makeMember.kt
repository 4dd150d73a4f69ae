/*
 * Extension shortcuts that set a member's role to member or admin.
 */
package company.thetool.everything.features.settings

internal suspend fun UsersStore.makeMember(id: String) = changeRole(id, "member")

internal suspend fun UsersStore.makeAdmin(id: String) = changeRole(id, "admin")
