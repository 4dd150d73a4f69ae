package company.thetool.everything.features.docs

enum class DocListKind {
    Bullet, Ordered, Task;

    /** Canonical outer list markup used when serializing a list. */
    val canonicalOpen: String
        get() = when (this) {
            Bullet -> "<ul>"
            Ordered -> "<ol>"
            Task -> "<ul class=\"not-prose\" data-type=\"taskList\">"
        }

    /**
     * Task lists open with a `<ul …>` tag in [canonicalOpen], so they share the `</ul>` close.
     */
    val closeTag: String get() = if (this == Ordered) "</ol>" else "</ul>"
}
