package company.thetool.everything.features.settings

import java.time.Instant

/** One share row. */
internal class SecretShare(
    val id: String,
    val label: String,
    val recipientEmail: String?,
    val createdAt: Instant?,
    val expiresAt: Instant?,
    val viewedAt: Instant?,
    val viewedByEmail: String?,
    val contactIds: List<String>,
    val companyIds: List<String>,
    val status: String,
)
