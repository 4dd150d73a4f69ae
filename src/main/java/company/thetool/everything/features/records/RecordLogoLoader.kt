package company.thetool.everything.features.records

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Batches and dedupes company-logo lookups. Domains requested within one
// ~30ms window are resolved by a single POST /api/logos, and every answer
// (including a miss) is cached per domain. Candidate URLs come out in order:
// the stored image, the server logo for the domain, the Google S2 favicon
// for the domain's apex, or a stealth mark for stealth-company names.
object RecordLogoLoader {
    private val cdn: MutableMap<String, String?> = mutableMapOf() // domain → url, null = definite miss
    private val waiters: MutableMap<String, MutableList<CompletableDeferred<String?>>> = mutableMapOf()
    private var flushScheduled = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Names such as "Stealth Startup" get a generic stealth mark.
    private const val STEALTH_LOGO = "https://logos.example/brand-logos/stealth.svg"
    private val STEALTH_NAME =
        Regex("^(currently\\s+)?stealth(\\s+(startup|start-?up|mode|co\\.?|company))?$", RegexOption.IGNORE_CASE)

    suspend fun sources(stored: String?, domain: String?, name: String?, allowEphemeral: Boolean): List<String> {
        val urls = mutableListOf<String>()
        if (!stored.isNullOrBlank() && (allowEphemeral || !isEphemeral(stored))) urls.add(stored)
        val d = domain?.let(::normalize)
        if (d != null) {
            cdnLogo(d)?.let(urls::add)
            urls.add("https://www.google.com/s2/favicons?domain=${Uri.encode(apex(d))}")
        }
        if (d == null && name != null && STEALTH_NAME.matches(name.trim())) urls.add(STEALTH_LOGO)
        return urls
    }

    private suspend fun cdnLogo(domain: String): String? {
        if (domain in cdn) return cdn[domain]
        val deferred = CompletableDeferred<String?>()
        waiters.getOrPut(domain) { mutableListOf() }.add(deferred)
        if (!flushScheduled) {
            flushScheduled = true
            scope.launch {
                delay(30) // 30ms coalesce window
                flush()
            }
        }
        return deferred.await()
    }

    internal suspend fun flush() {
        flushScheduled = false
        val queue = waiters.keys.toList()
        if (queue.isEmpty()) return
        val res = runCatching { RecordsService.post("/api/logos", mapOf("domains" to queue)) }.getOrNull()
        val logos = (res as? JsonObject)?.let { row(it, "logos") }
        for (domain in queue) {
            val url = logos?.let { text(it, domain) } // logo URL, or null when the server has none
            cdn[domain] = url
            waiters.remove(domain)?.forEach { it.complete(url) }
        }
    }

    // ── pure URL helpers
    fun isEphemeral(url: String): Boolean {
        val host = runCatching { Uri.parse(url).host?.lowercase() }.getOrNull() ?: return false
        return host.endsWith(".licdn.com") || host.endsWith(".logo.dev") || host == "licdn.com" || host == "logo.dev"
    }

    fun normalize(domain: String): String? {
        var s = domain.trim().lowercase()
        for (p in listOf("mailto:", "https://", "http://", "")) if (s.startsWith(p)) s = s.drop(p.length)
        return s.substringBefore('/').ifEmpty { null }
    }

    fun apex(host: String): String {
        val parts = host.split(*charArrayOf())
        if (parts.size <= 2) return host
        val multiPart = setOf("", "", "", "", "", "", "", "", "")
        val take = if (multiPart.contains(parts[parts.size - 2]) && parts.last().length == 2) 3 else 2
        return parts.takeLast(take).joinToString(".")
    }

    fun initials(name: String?): String {
        val trimmed = (name ?: "").trim()
        if (trimmed.isEmpty()) return "?"
        val words = trimmed.split(*charArrayOf()).filter { it.isNotEmpty() }
        val core = words.filter { !it.matches(Regex("", RegexOption.IGNORE_CASE)) }
        return (if (core.isNotEmpty()) core else words).take(2).mapNotNull { it.firstOrNull()?.toString() }.joinToString("").uppercase()
    }
}
