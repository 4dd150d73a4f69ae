package company.thetool.everything.features.settings

import company.thetool.everything.data.Db

/**
 * What the secrets screen shows; [loadSecretsData] fills it. The maps are keyed by the ids the
 * items and shares refer to.
 */
internal class SecretsData(
    val items: List<VaultItem>,
    val shares: List<SecretShare>,
    val currentUserId: String,
    val creators: Map<String, SecretPerson>,
    val members: Map<String, SecretPerson>,
    val contacts: Map<String, SecretPerson>,
    val companies: Map<String, SecretPerson>,
) {
}

// The three reads [loadSecretsData] runs side by side.

/** The 200 most recently updated vault items; a failure here fails the whole load. */
internal suspend fun fetchVaultItems(): SJ =
    SettingsDB.json(
        Db.from("vault_items")
            .select(
                "id, label, username, url, notes, tag, scope, contact_ids, company_ids, " +
                    "allowed_user_ids, created_by, created_at, updated_at"
            )
            .order("updated_at", false)
            .limit(200)
    )

/** Ids of shares with no ciphertext left (burned); null when the read fails. */
internal suspend fun fetchBurned(): SJ? =
    runCatching {
        SettingsDB.json(
            Db.from("secret_shares")
                .select("id")
                .isNull("ciphertext")
                .order("created_at", false)
                .limit(50)
        )
    }.getOrNull()

/** The newest 50 shares by creation time; null when the read fails. */
internal suspend fun fetchShares(): SJ? =
    runCatching {
        SettingsDB.json(
            Db.from("secret_shares")
                .select(
                    "id, label, recipient_email, expires_at, viewed_at, viewed_by_email, " +
                        "created_at, contact_ids, company_ids"
                )
                .order("created_at", false)
                .limit(50)
        )
    }.getOrNull()
