/*
 * Clones an email template for the current user, refusing an empty user id first and appending "
 * (copy)" to the name; success toasts and calls store.load, and failure shows an error toast.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

suspend fun cloneTemplate(t: J, store: TemplatesStore) {
    val user = CAPI.me()
    if (user.id.isEmpty()) { CToasts.show("You must be logged in", true); return }
    try {
        // A template whose channels value is null gets listOf("email") instead.
        CAPI.insert("email_templates", mapOf(
            "user_id" to user.id, "name" to t.get("name").text.orEmpty() + " (copy)",
            "subject" to t.get("subject"), "body" to t.get("body"),
            "body_html" to t.get("body_html"), "category" to t.get("category"),
            "channels" to if (t.get("channels").isNull) listOf("email") else t.get("channels")
        ))
        CToasts.show("Template cloned"); store.load()
    } catch (e: Exception) { CToasts.show("Failed to clone template", true) }
}
