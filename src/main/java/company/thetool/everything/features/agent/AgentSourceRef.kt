package company.thetool.everything.features.agent

import java.net.URI
import java.util.Locale

/**
 * Source ref for the Sources row. `name` falls back to the host when the label
 * is missing or is itself a URL.
 */
data class AgentSourceRef(
    val href: String,
    val label: String? = null,
) {
    val domain: String?
        get() = runCatching {
            URI(href).host?.lowercase(Locale.ROOT)?.let { if (it.startsWith("www.")) it.drop(4) else it }
        }.getOrNull()

    val name: String
        get() = when {
            // Labels beginning "http" in any case count as URLs; other labels return untrimmed.
            label != null && !label.trim().lowercase(Locale.ROOT).startsWith("http") -> label
            else -> domain ?: href
        }
}
