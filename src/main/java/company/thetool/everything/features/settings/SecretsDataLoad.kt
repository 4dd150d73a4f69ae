/*
 * Builds the data for the secrets settings view by fetching vault items, shares and burned share
 * IDs in parallel, then turning the JSON rows into VaultItem and SecretShare values. It then looks
 * up display names and images for the creators, contacts and companies those rows refer to, plus
 * the workspace members, and puts everything into one SecretsData.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.data.Db
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Laster hvelv-elementer, delinger og navn på personer, kontakter og selskaper de viser til. */
internal suspend fun loadSecretsData(): SecretsData = coroutineScope {
    // Runs before SettingsDB.userId and SettingsSession.workspaceId are read further down.
    SettingsSession.load()
    val me = SettingsDB.userId.orEmpty()

    // Hent hvelv, delinger og brente ID-er parallelt.
    val vaultQ = async { fetchVaultItems() }
    val sharesQ = async { fetchShares() }
    val burnedQ = async { fetchBurned() }
    val vaultJson = vaultQ.await()
    val burnedNode = burnedQ.await()

    // A missing burned result gives an empty set, so no share is marked expired by this rule.
    val burnedIds = burnedNode
        ?.array
        ?.mapNotNull { it["id"].text }
        ?.toSet()
        .orEmpty()

    val vaultItems = vaultJson.array.map { o ->
        fun ids(f: String) = o[f].array.mapNotNull { it.text }
        VaultItem(
            id = o["id"].str,
            label = o["label"].str,
            username = o["username"].text,
            url = o["url"].text,
            notes = o["notes"].text,
            tag = o["tag"].text,
            scope = if (o["scope"].string == "external") "external" else "internal",
            contactIds = ids("contact_ids"),
            companyIds = ids("company_ids"),
            allowedUserIds = ids("allowed_user_ids"),
            createdBy = o["created_by"].str,
            updatedAt = o["updated_at"].date,
        )
    }

    // Taken once, so every share is checked against the same instant.
    val now = Instant.now()
    val sharesJson = sharesQ.await()
    // If the shares fetch returns null, the share list is empty.
    val shares = sharesJson?.array.orEmpty().map { s ->
        fun ids(f: String) = s[f].array.mapNotNull { it.text }
        val expires = s["expires_at"].date
        val viewed = s["viewed_at"].date
        val id = s["id"].str
        // Brente delinger regnes som utløpt; uten utløpsdato er delingen aktiv.
        val status = when {
            // Viewed wins over both burned and expired: a viewed share that is also burned or past
            // its expiry still gets "viewed". For example, a share that was not viewed or burned
            // and has expires_at 10:00 is "expired" when now is 11:00.
            viewed != null -> "viewed"
            id in burnedIds -> "expired"
            (expires ?: now) < now -> "expired"
            else -> "active"
        }
        SecretShare(
            id = id,
            label = s["label"].str,
            recipientEmail = s["recipient_email"].text,
            createdAt = s["created_at"].date,
            expiresAt = expires,
            viewedAt = viewed,
            viewedByEmail = s["viewed_by_email"].text,
            contactIds = ids("contact_ids"),
            companyIds = ids("company_ids"),
            status = status,
        )
    }

    // Resolve referenced profiles + contacts + companies.
    val creatorIds = vaultItems.map { it.createdBy }.distinct()
    // IDs from vault items and shares are merged and deduplicated, so each contact is asked for
    // once.
    val contactIds = (vaultItems.flatMap { it.contactIds } + shares.flatMap { it.contactIds }).distinct()
    val companyIds = (vaultItems.flatMap { it.companyIds } + shares.flatMap { it.companyIds }).distinct()

    val creators = mutableMapOf<String, SecretPerson>()
    val contacts = mutableMapOf<String, SecretPerson>()
    val companies = mutableMapOf<String, SecretPerson>()
    val workspaceMembers = mutableMapOf<String, SecretPerson>()

    // The query is skipped when nothing refers to a profile.
    if (creatorIds.isNotEmpty()) {
        // A failed lookup gives null, which leaves the map empty instead of failing the whole
        // load.
        val prof = runCatching {
            SettingsDB.json(
                Db.from("profiles")
                    .select("id, full_name, email, avatar_url")
                    .`in`("id", creatorIds),
            )
        }.getOrNull()
        prof?.array?.forEach { row ->
            creators[row["id"].str] = SecretPerson(
                row["full_name"].text ?: row["email"].text ?: "Member",
                row["avatar_url"].text,
            )
        }
    }
    if (contactIds.isNotEmpty()) {
        val rows = runCatching {
            SettingsDB.json(
                Db.from("contacts")
                    .select("id, name, image_url")
                    .`in`("id", contactIds),
            )
        }.getOrNull()
        rows?.array?.forEach { row ->
            contacts[row["id"].str] = SecretPerson(row["name"].text ?: "Person", row["image_url"].text)
        }
    }
    if (companyIds.isNotEmpty()) {
        val rows = runCatching {
            SettingsDB.json(
                Db.from("companies")
                    .select("id, name, logo_url")
                    .`in`("id", companyIds),
            )
        }.getOrNull()
        rows?.array?.forEach { row ->
            companies[row["id"].str] = SecretPerson(row["name"].text ?: "Company", row["logo_url"].text)
        }
    }
    // Workspace-medlemmer: én `workspace_members`-select med innebygd `profiles`, maks 500 rader.
    val wsId = SettingsSession.workspaceId
    // Without a workspace ID the members map stays empty.
    if (wsId != null) {
        val wrows = runCatching {
            SettingsDB.json(
                Db.from("workspace_members")
                    .select(
                        "user_id, profiles!workspace_members_user_id_profiles_fkey(id, full_name, email, avatar_url)",
                    )
                    .eq("workspace_id", wsId)
                    .limit(500),
            )
        }.getOrNull()
        wrows?.array?.forEach { w ->
            val p = w["profiles"]
            // Rows without an embedded profile id are skipped, and a repeated id overwrites the
            // earlier entry.
            val pid = p["id"].text ?: return@forEach
            workspaceMembers[pid] = SecretPerson(
                p["full_name"].text ?: p["email"].text ?: "Member",
                p["avatar_url"].text,
            )
        }
    }

    // Items and shares keep their IDs, and the four maps give the names and images for those IDs.
    // An ID is missing from its map if the lookup failed or found no row.
    SecretsData(
        items = vaultItems,
        shares = shares,
        currentUserId = me,
        creators = creators,
        members = workspaceMembers,
        contacts = contacts,
        companies = companies,
    )
}
