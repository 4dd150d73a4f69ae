package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

/**
 * Internal: load all recipients on a document, ordered by signing order.
 */
internal object LoadRecipients {
  public suspend operator fun invoke(documentId: String): List<J> = run {
    // Sorting by signing_order makes list position follow the signing order.
    val query = Db.from("recipients").select("*")
        .eq("document_id", documentId)
        .order("signing_order")
    CAPI.rows(query)
  }
}
