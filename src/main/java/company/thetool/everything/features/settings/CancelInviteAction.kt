/*
 * Suspends while the store cancels the invite with the given id.
 */
package company.thetool.everything.features.settings

internal suspend fun cancelInviteAction(
    store: UsersStore,
    id: String,
) {
    store.cancelInvite(id)
}
