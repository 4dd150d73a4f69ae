/*
 * Grants the admin role to a member id through the store's role change.
 */
package company.thetool.everything.features.settings

internal suspend fun makeAdmin(store: UsersStore, id: String) = store.changeRole(id, "admin")
