/*
 * Saves a tapped department suggestion through the same setOrg update that the picker uses.
 */
package company.thetool.everything.features.settings

internal suspend fun setDepartmentFromSuggestion(store: UsersStore, id: String, d: String) {
  store.setOrg(mapOf("memberId" to id, "department" to d))
}
