/*
 * Posts the job-contact link, then updates the in-memory list rather than reloading it from the
 * server.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

/** Links a picked contact to this job, then appends it to the local contact list. */
internal suspend fun addJobContact(
    id: String,
    person: PickedPerson,
    contacts: MutableState<List<SJ>>,
) {
    try {
        SettingsHTTP.post("/api/job-board/jobs/$id/contacts", mapOf("contact_id" to person.id))
        // Reached only if the post does not throw; the new row nests the picked person's fields
        // under contact.
        contacts.value = contacts.value + SJ.of(
            mapOf(
                "contact_id" to person.id,
                "contact" to mapOf("id" to person.id, "name" to person.name,
                    "image_url" to person.imageUrl, "job_title" to person.title),
            ),
        )
    } catch (e: Exception) {
        // Failures end in a toast and are not rethrown.
        GrowthToasts.show("Failed to add person", true)
    }
}
