/*
 * Saves a department picked from a list as the member's department.
 */
package company.thetool.everything.features.settings

internal suspend fun setDepartmentFromPicker(store: UsersStore, id: String, v: String) {
  store.setOrg(mapOf("memberId" to id, "department" to v))
}
