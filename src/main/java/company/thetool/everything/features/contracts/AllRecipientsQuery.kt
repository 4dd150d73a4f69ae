/*
 * Fetches up to 5000 recipient rows sorted by signing_order and exposes that query to
 * ContractsListStore as loadRecipients.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

/**
 * Recipients past the first 5000 in signing order are left out of the result.
 */
internal suspend fun recipientsQuery(): List<company.thetool.everything.features.automation.J> =
    CAPI.rows(
        Db
            .from("recipients")
            .select("id, document_id, name, email, color, signing_order")
            .order("signing_order")
            .limit(5000),
    )

internal suspend fun ContractsListStore.loadRecipients() = recipientsQuery()
