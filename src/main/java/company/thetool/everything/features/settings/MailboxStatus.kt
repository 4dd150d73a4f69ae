/*
 * Fetches the connection status from the Gmail or Outlook path, falling back to SJ.NULL.
 */
package company.thetool.everything.features.settings

// The mailbox's connection status.
internal suspend fun mailboxStatus(provider: MailProvider): JsonNode {
    // Any provider other than Gmail uses the Outlook path.
    val path = if (provider == MailProvider.Gmail) "/api/gmail/status" else "/api/outlook/status"
    return SettingsHTTP.tryGet(path) ?: SJ.NULL
}
