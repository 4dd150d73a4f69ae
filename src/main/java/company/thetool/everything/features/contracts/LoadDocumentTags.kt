/*
 * Loads the tag rows linked to one document, each carrying its tag_id and the fields of its tags
 * record.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.JsonValue
import kotlinx.coroutines.CoroutineScope

class LoadDocumentTags(private val id: String) {
    /**
     * Filters only on the constructor's id, so each instance serves one document.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<JsonValue> =
        CAPI.rows(
            Db.from("document_tags")
                .select("tag_id, tags(*)")
                .eq("document_id", id)
        )
}
