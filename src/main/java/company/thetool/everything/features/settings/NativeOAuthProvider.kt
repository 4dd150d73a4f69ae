package company.thetool.everything.features.settings

/**
 * The providers that connect through native OAuth.
 */
object NativeOAuthProvider {
    val providers: Set<String> = setOf("gmail", "outlook", "slack", "google-ads", "spotify", "mercury")

    /** The `#provider` from a `/settings#<provider>` link, or null. */
    fun of(path: String): String? {
        if (!path.startsWith("/settings")) return null
        // Example: "/settings#slack" gives "slack"; without a '#' the fragment is empty and
        // matches no provider.
        val frag = path.substringAfterLast('#', "")
        return frag.takeIf { it in providers }
    }
}
