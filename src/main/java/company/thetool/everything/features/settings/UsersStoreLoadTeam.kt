/*
 * Suspending extension on UsersStore that only delegates to the store's loadTeam.
 */
package company.thetool.everything.features.settings

internal suspend fun UsersStore.loadTeamStep() {
    loadTeam()
}
