package company.thetool.everything.features.settings

/**
 * Calls changeRole with the fixed role string "member" for this member.
 */
private suspend fun makeMember(store: UsersStore, id: String) = store.changeRole(id, "member")
