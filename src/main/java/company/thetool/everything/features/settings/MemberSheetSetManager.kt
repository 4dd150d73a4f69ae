/*
 * Sets who a member reports to; an empty id is saved as null.
 */
package company.thetool.everything.features.settings

internal suspend fun setManager(store: UsersStore, id: String, v: String) {
  store.setOrg(mapOf("memberId" to id, "reportsTo" to v.ifEmpty { null }))
}
