package company.thetool.everything.features.settings

import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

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
