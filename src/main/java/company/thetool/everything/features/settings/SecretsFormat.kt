/*
 * Formats URLs and instants for display: hostname, baseDomain and href all add an https scheme
 * when neither http nor https is present, and the date helpers give US-English month names in the
 * JVM's default time zone.
 */
package company.thetool.everything.features.settings

import java.net.URI
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/** Display formatting helpers shared across the secrets screen. */
object SecretsFormat {
    fun hostname(url: String): String {
        val raw = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        // If the URI fails to parse or has no host, the input string comes back unchanged.
        val host = runCatching { URI(raw).host }.getOrNull() ?: return url
        return if (host.startsWith("www.")) host.drop(4) else host
    }

    fun href(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"

    fun baseDomain(url: String): String {
        val parts = hostname(url).split(".")
        // Keeps only the last two labels, so "mail.example.co.uk" gives "co.uk"; a host with two
        // labels or fewer is returned whole.
        return if (parts.size > 2) parts.takeLast(2).joinToString(".") else parts.joinToString(".")
    }

    fun date(d: Instant): String =
        SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date.from(d))

    fun dateTime(d: Instant): String =
        SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US).format(Date.from(d))
}
