/*
 * Builds typed enrichment preferences from an SJ value.
 */
package company.thetool.everything.features.settings

// Enrichment settings; an unrecognised number scope falls back to "mobile_or_direct".
internal data class EnrichmentPrefs(val autoEnrichPhone: Boolean, val numberScope: String, val rules: List<EnrichmentRule>) {
    companion object {
        /**
         * Rules for which EnrichmentRule.from returns null are dropped, so the list keeps only the
         * rules it parsed and may be empty.
         */
        fun from(j: SJ) = EnrichmentPrefs(
            autoEnrichPhone = j.get("autoEnrichPhone").isTrue(),
            numberScope = if (j.get("numberScope").getString() == "mobile") "mobile" else "mobile_or_direct",
            rules = j.get("rules").getArray().mapNotNull { EnrichmentRule.from(it) },
        )
    }
}
