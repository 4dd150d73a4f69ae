package company.thetool.everything.features.settings

import java.time.Instant

// ---- Saved Web Logins (the vault) -------------------------------------------------

internal class VaultItem(
    val id: String,
    val label: String,
    val username: String?,
    val url: String?,
    val notes: String?,
    val tag: String?,
    val scope: String,
    val contactIds: List<String>,
    val companyIds: List<String>,
    val allowedUserIds: List<String>,
    val createdBy: String,
    val updatedAt: Instant?,
)
