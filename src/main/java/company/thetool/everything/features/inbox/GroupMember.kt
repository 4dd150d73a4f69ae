/*
 * Describes one group participant and derives a display label and a hidden flag from the details
 * it has.
 */
package company.thetool.everything.features.inbox

data class GroupMember(
    val jid: String,
    val memberKey: String,
    val contactId: String?,
    val contactName: String?,
    val imageUrl: String?,
    val pushName: String?,
    val phone: String?,
    val isAdmin: Boolean,
    val isSuperadmin: Boolean,
    val matchId: String?,
    val matchName: String?,
) {
    /**
     * Uses the contact name first, then the push name, then the phone.
     */
    val displayName: String
        get() = contactName ?: pushName ?: phone ?: "Hidden member"

    /**
     * True only when contact ID, push name and phone are all null.
     */
    val hidden: Boolean
        get() = contactId == null && pushName == null && phone == null
}
