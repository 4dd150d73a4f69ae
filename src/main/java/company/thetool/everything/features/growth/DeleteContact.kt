/*
 * Sends a DELETE for one contact of a job and, if the request throws, puts the before list back
 * into contacts.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import java.net.URLEncoder

suspend fun deleteContact(id: String, contactId: String, before: List<SJ>, contacts: MutableState<List<SJ>>) {
    try {
        // URL-encoding keeps characters like & or = in contactId from breaking the query string.
        SettingsHTTP.delete("/api/job-board/jobs/$id/contacts?contact_id=${URLEncoder.encode(contactId, "UTF-8")}")
    } catch (_: Exception) {
        contacts.value = before
    }
}
