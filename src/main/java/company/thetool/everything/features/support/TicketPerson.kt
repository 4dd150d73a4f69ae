package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class TicketPerson(val id: String, val name: String?, val imageUrl: String?, val email: String?) {
    /**
     * Falls back to email, then to an empty string when both are missing.
     */
    val display get() = name ?: email ?: ""
    companion object {
        // Unwraps the node with one(); null unless the result is an object with an id.
        fun from(j: SJ): TicketPerson? {
            val o = j.one().takeIf { it.isObject && it["id"].text != null } ?: return null
            // The guard above already confirmed id has non-null text before str reads it.
            return TicketPerson(o["id"].str, o["name"].text, o["image_url"].text, o["email"].text)
        }
    }
}
