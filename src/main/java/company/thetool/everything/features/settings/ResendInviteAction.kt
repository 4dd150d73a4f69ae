/*
 * Suspends while the store resends the invite with the given id.
 */
package company.thetool.everything.features.settings

internal suspend fun resendInviteAction(
    store: UsersStore,
    id: String,
) {
    store.resendInvite(id)
}
