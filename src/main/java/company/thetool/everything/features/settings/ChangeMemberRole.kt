/*
 * Delegates a member role change directly to the users store.
 */
package company.thetool.everything.features.settings

internal suspend fun changeMemberRole(store: UsersStore, id: String, next: String) = store.changeRole(id, next)
