/*
 * Replaces {{key}} placeholders in text with a fixed set of sample values and leaves any key it
 * cannot resolve untouched.
 */
package company.thetool.everything.features.contracts

/** Sample values substituted for template placeholders. */
object TemplateSamples {
    val values: Map<String, String> = mapOf(
        "first_name" to "Alex", "last_name" to "Johnson", "full_name" to "Alex Johnson",
        "email" to "alex@acme.com", "phone" to "+1 555-0123", "job_title" to "VP of Sales",
        "company_name" to "Acme Inc", "company_domain" to "acme.com",
        "owner_first_name" to "You", "owner_last_name" to "", "owner_name" to "You",
        "owner_email" to "you@company.com", "linkedin_url" to "linkedin.com/in/alexjohnson",
        "city" to "San Francisco", "unsubscribe_link" to "#",
    )

    /**
     * Alternatives separated by "|" are tried in order, so "{{nick | first_name}}" gives "Alex",
     * and owner, when given, replaces owner_name.
     */
    fun fill(text: String, owner: String? = null): String {
        return placeholderRegex.replace(text) { m ->
            val key = m.groupValues[1]
            key.split("|").map { it.trim() }
                .firstNotNullOfOrNull { if (owner != null && it == "owner_name") owner else values[it] }
                ?: "{{$key}}"
        }
    }

    /**
     * Spaces inside the braces are trimmed, and the key stops at the first "}".
     */
    private val placeholderRegex = Regex("""\{\{\s*([^}]+?)\s*\}\}""")
}
