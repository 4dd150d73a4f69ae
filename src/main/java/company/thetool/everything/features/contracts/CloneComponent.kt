/*
 * Inserts a copy of an email component under the current user's id, then toasts and calls
 * store.load; an exception there shows an error toast instead.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

suspend fun cloneComponent(c: J, store: TemplatesStore) {
    val user = CAPI.me()
    try {
        // A name "Intro" becomes "Intro (copy)".
        val insert = mapOf(
            "user_id" to user.id, "name" to c.get("name").text.orEmpty() + " (copy)",
            "type" to c.get("type"), "subject" to c.get("subject"),
            "body" to c.get("body"), "visibility" to c.get("visibility")
        )
        CAPI.insert("email_components", insert)
        CToasts.show("Component cloned"); store.load()
    } catch (e: Exception) { CToasts.show("Failed to clone component", true) }
}
