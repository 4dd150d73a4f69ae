/*
 * Bundles a group chat's member list with its name, participant count and sync time.
 */
package company.thetool.everything.features.inbox

internal data class GroupRoster(
    val jid: String,
    val chatName: String?,
    val participantCount: Int?,
    val syncedAt: String?,
    val members: List<GroupMember>,
)
