package company.thetool.everything.features.inbox

/**
 * Accepts only paths under the media mount, with no traversal, double slash,
 * query, fragment or backslash.
 */
object MessageMediaPath {
    /**
     * The prefix alone passes "/api/messages/media/../x"; the ".." check rejects it.
     */
    fun isOurs(path: String): Boolean =
        path.startsWith("/api/messages/media/") &&
            !path.contains("..") &&
            !path.contains("//") &&
            !path.contains("?") &&
            !path.contains("#") &&
            !path.contains("\\")
}
