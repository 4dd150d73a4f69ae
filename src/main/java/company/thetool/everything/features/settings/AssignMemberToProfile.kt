/*
 * Hands the member's id and profile pid to the store's assign call.
 */
package company.thetool.everything.features.settings

internal suspend fun assignMemberToProfile(
    store: PermissionsStore,
    member: PermissionsMember,
    pid: String,
) {
    store.assign(member.id, pid)
}
