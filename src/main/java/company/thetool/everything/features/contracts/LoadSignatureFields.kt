package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

/**
 * Internal: load the signature fields placed on a document.
 */
internal object LoadSignatureFields {
  /**
   * Returns raw rows. loadPrepareData maps each one through PrepField.of, and no ordering is
   * applied.
   */
  public suspend operator fun invoke(documentId: String): List<J> = run {
    val query = Db.from("signature_fields").select("*")
        .eq("document_id", documentId)
    CAPI.rows(query)
  }
}
