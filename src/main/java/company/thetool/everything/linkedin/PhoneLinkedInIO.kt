package company.thetool.everything.linkedin

/** [LinkedInIO] over this phone's own LinkedIn session ([LinkedInPhone]). */
internal object PhoneLinkedInIO : LinkedInIO {

    /** A LinkedIn page's HTML, fetched with the session; null when the fetch fails. */
    override suspend fun page(url: String): String? {
        val r = LinkedInPhone.call(
            LinkedInVoyager.Request(
                url,
                headers = mapOf(
                    "Accept" to "text/html,application/xhtml+xml",
                    "X-Restli-Protocol-Version" to LinkedInVoyager.DROP_HEADER,
                    "csrf-token" to LinkedInVoyager.DROP_HEADER,
                ),
            ),
        )
        return if (r.ok) r.text else null
    }

    override suspend fun send(r: LinkedInVoyager.Request): LinkedInPhone.Response = LinkedInPhone.call(r)
}
