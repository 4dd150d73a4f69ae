package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

/**
 * The origin that prefixes every signing URL. The custom-domain settings are fetched once and
 * cached; an active domain wins over the default origin.
 */
object CShareOrigin {
    private var cached: J? = null

    suspend fun signing(): String {
        if (cached == null) {
            // A failed fetch caches J.Null, so it is never retried and later calls go straight to
            // the fallbacks.
            cached = runCatching { CAPI.json("GET", "/api/custom-domain") }.getOrDefault(J.Null)
        }
        val cd = cached ?: J.Null
        // In single mode an active universal domain beats the signing domain.
        if (cd.get("mode").text == "single") {
            signingActive(cd, "universal")?.let { return it }
        }
        return signingActive(cd, "signing") ?: "https://sign.example"
    }

    private fun signingActive(cd: J, key: String): String? {
        val t = cd.get(key)
        return if (t.get("status").text == "active")
            // A missing domain yields null, falling through to the next choice.
            t.get("domain").text?.let { "https://$it" }
        else null
    }
}
