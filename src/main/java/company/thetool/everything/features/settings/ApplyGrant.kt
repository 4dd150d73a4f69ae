/*
 * Stores a grant for one resource and action under the profile's id.
 */
package company.thetool.everything.features.settings

internal suspend fun applyGrant(
    store: PermissionsStore,
    profile: PermissionsProfile,
    resource: String,
    action: String,
    scope: String?,
) {
    store.setGrant(profile.id, resource, action, scope)
}
