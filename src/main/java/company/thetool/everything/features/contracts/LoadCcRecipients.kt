/*
 * Fetches the cc_recipients rows whose document_id equals the given id.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

/**
 * Internal: load CC recipients.
 */
internal object LoadCcRecipients {
  public suspend operator fun invoke(documentId: String): List<J> = run {
    // No sort is applied here, unlike the recipients query.
    val query = Db.from("cc_recipients").select("*")
        .eq("document_id", documentId)
    CAPI.rows(query)
  }
}
