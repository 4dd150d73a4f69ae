package company.thetool.everything.features.settings

/**
 * Which mail-signature editor to open. [href] is the route the Settings
 * list pushes: `signatureId == null` opens a new signature for
 * [provider] (with [accountId] when given), otherwise it edits that
 * signature.
 */
data class MailSignatureTarget(
    val signatureId: String?,
    val provider: String,
    val accountId: String? = null,
) {
    val href: String
        get() {
            if (signatureId != null) return "/settings/signatures/$signatureId"
            // Example: provider "gmail", accountId "a1" gives
            // /settings/signatures/new?provider=gmail&accountId=a1; without accountId the query is
            // only provider=gmail.
            val qs = buildString {
                append("provider=").append(provider)
                if (accountId != null) append("&accountId=").append(accountId)
            }
            return "/settings/signatures/new?$qs"
        }
}
