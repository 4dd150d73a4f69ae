package company.thetool.everything.linkedin

// ===========================================================================
// I/O boundary for the LinkedIn client.
// ===========================================================================

interface LinkedInIO {
    /** GET an HTML page; null when the implementation doesn't support it. */
    suspend fun page(url: String): String? = null
    /** Make a Voyager REST call. */
    suspend fun send(r: LinkedInVoyager.Request): LinkedInPhone.Response
}
