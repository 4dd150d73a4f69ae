/*
 * Maps backend status and source slugs to display labels, falling back to the raw slug when no
 * label is known.
 */
package company.thetool.everything.features.contracts

object CStatus {
    val documentLabels: Map<String, String> =
        mapOf("draft" to "Draft", "sent" to "Sent", "completed" to "Completed", "cancelled" to "Cancelled")

    val recipientLabels: Map<String, String> =
        mapOf("pending" to "Pending", "sent" to "Sent", "opened" to "Opened", "signed" to "Signed")

    /** `source` slug → display label. */
    internal val sourceLabels: Map<String, String> =
        mapOf("docusign" to "DocuSign", "adobe_sign" to "Adobe Sign", "hellosign" to "HelloSign", "pandadoc" to "PandaDoc", "other" to "External")

    /**
     * Uppercases only the first character, so "pending" becomes "Pending"; an empty string is
     * returned unchanged.
     */
    fun cap(s: String): String =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

    /**
     * Unknown slugs pass through unchanged, so "zoho" stays "zoho".
     */
    fun sourceLabel(s: String): String = sourceLabels[s] ?: s
}
