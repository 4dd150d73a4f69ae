package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

/**
 * A record the user picked, with optional contact details and its raw row.
 */

data class CPickedRecord(
    val id: String,
    val name: String,
    val email: String? = null,
    val imageUrl: String? = null,
    val domain: String? = null,
    val subtitle: String? = null,
    val row: J = J.Null,
)
