/*
 * Suspending extension on UsersStore that only delegates to the store's loadTeams.
 */
package company.thetool.everything.features.settings

internal suspend fun UsersStore.loadTeamsStep() {
    loadTeams()
}
