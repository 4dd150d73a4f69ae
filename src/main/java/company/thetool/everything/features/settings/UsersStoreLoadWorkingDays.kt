/*
 * Suspending extension on UsersStore that only delegates to loadWorkingDays on the store.
 */
package company.thetool.everything.features.settings

internal suspend fun UsersStore.loadWorkingDaysStep() {
    loadWorkingDays()
}
