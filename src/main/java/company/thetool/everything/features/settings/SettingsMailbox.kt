package company.thetool.everything.features.settings

/**
 * One mailbox on a connected email account.
 */
data class SettingsMailbox(
    val provider: String,
    val id: String,
    val email: String,
) {
    /**
     * Prefixing the provider keeps equal ids under different providers distinct.
     */
    val key: String get() = "$provider:$id"
}
