/*
 * Stores a member override for one resource and action, keyed by user id.
 */
package company.thetool.everything.features.settings

internal suspend fun applyOverride(
    store: PermissionsStore,
    member: PermissionsMember,
    resource: String,
    action: String,
    scope: String?,
) {
    store.setOverride(member.userId, resource, action, scope)
}
