package company.thetool.everything.features.settings

import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * load always leaves creators empty; the other maps are keyed by the ids collected from items and
 * shares.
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
    companion object {
        suspend fun load(): SecretsData = coroutineScope {
            // The vault and share queries run concurrently; a failed share query
            // yields null instead of aborting the whole load.
            val vaultQ = async {
                // Only the 200 most recently updated items are fetched, and a failure here is not
                // caught, so it fails the whole load.
                SettingsDB.json(
                    Db.from("vault_items")
                        .select(
                            "id, label, username, url, notes, scope, contact_ids, company_ids, " +
                                "allowed_user_ids, created_by, created_at, updated_at"
                        )
                        .order("updated_at", false)
                        .limit(200)
                )
            }
            // These are ids of shares with no ciphertext, and the result only decides whether the
            // share list is used.
            val burnedQ = async {
                runCatching {
                    SettingsDB.json(
                        Db.from("secret_shares")
                            .select("id")
                            .isNull("ciphertext")
                            .limit(50)
                    )
                }.getOrNull()
            }
            // This fetches the newest 50 shares by creation time.
            val sharesQ = async {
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
            }
            val authDeferred = async { SecretsDB.currentUser() }
            val missingCiphertext = burnedQ.await()
            val itemsJson = vaultQ.await()
            val user = authDeferred.await()
            // If the ciphertext query failed, shares are dropped even when their own query
            // succeeded.
            val sharesJson = if (missingCiphertext != null) sharesQ.await() else null

            // Collect the ids referenced by the loaded items and shares for the directory lookups.
            val memberIds = linkedSetOf<String>()
            val contactIds = linkedSetOf<String>()
            val companyIds = linkedSetOf<String>()

            // Rows that fail to decode are skipped, and a null response gives an empty list.
            val items = itemsJson?.array()?.mapNotNull { el -> SecretsDB.decodeVaultItem(el) }.orEmpty()
            // Linked sets drop repeated ids and keep first-seen order, so each id is looked up
            // once.
            for (item in items) {
                item.contactIds.forEach(contactIds::add)
                item.companyIds.forEach(companyIds::add)
                // The creator id is collected whether or not allowedUserIds is set.
                item.allowedUserIds?.let { list ->
                    list.forEach(memberIds::add)
                    item.createdBy?.let(memberIds::add)
                }
                if (item.allowedUserIds == null) item.createdBy?.let(memberIds::add)
            }

            val shares = sharesJson?.array()?.mapNotNull { el -> decodeShare(el) }.orEmpty()
            for (s in shares) s.createdBy?.let(memberIds::add)

            // The directory lookups run concurrently.
            val membersDeferred = async { SecretsDB.lookup("account_members", "user_id", memberIds) }
            val contactsDeferred = async { SecretsDB.lookup("contacts", "id", contactIds) }
            val companiesDeferred = async { SecretsDB.lookup("companies", "id", companyIds) }
            SecretsData(
                items = items,
                shares = shares,
                currentUserId = user?.id.orEmpty(),
                creators = emptyMap(),
                members = membersDeferred.await(),
                contacts = contactsDeferred.await(),
                companies = companiesDeferred.await(),
            )
        }
    }
}
