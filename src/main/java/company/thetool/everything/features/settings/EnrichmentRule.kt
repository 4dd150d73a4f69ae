package company.thetool.everything.features.settings

import java.util.UUID

/**
 * A single filter a person has to match before they get enriched.
 *
 * [kind] is one of the fixed [kinds]; [values] is only set for kinds that take a list of values.
 */
data class EnrichmentRule(val id: String, val kind: String, val values: List<String>?, val enabled: Boolean) {

    val json: Map<String, Any?>
        get() = buildMap {
            put("id", id)
            put("kind", kind)
            put("enabled", enabled)
            // The key is left out when values is null, so from() reads it back as null rather than
            // as an empty list.
            this@EnrichmentRule.values?.let { put("values", it) }
        }

    companion object {
        val kinds = listOf("has_open_task", "in_active_sequence", "job_title_contains", "is_target_account")

        /** The kinds that take a list of values. */
        val takesValues = setOf("job_title_contains", "has_open_task")

        val labels = mapOf(
            "job_title_contains" to "Job title contains",
            "has_open_task" to "Has an open task",
            "in_active_sequence" to "Is in an active sequence with a call step",
            "is_target_account" to "Is a target account",
        )

        val descriptions = mapOf(
            "job_title_contains" to "Only spend on the titles you actually sell to. Matches any of the words you list.",
            "has_open_task" to "Someone is about to work this person. Defaults to call tasks, where a missing number blocks the rep.",
            "in_active_sequence" to "Being worked right now in a sequence that includes a call. An all-email sequence never needs a number.",
            "is_target_account" to "The person sits at an account someone has claimed.",
        )

        /**
         * Only kinds in takesValues have a placeholder.
         */
        val placeholders = mapOf(
            "job_title_contains" to "vp, head of, director",
            "has_open_task" to "call",
        )

        /** Returns null when the kind is missing or not one of [kinds]. */
        fun from(j: SJ): EnrichmentRule? {
            // An unknown kind drops the whole rule, since the lookup maps below have no entry for
            // it.
            val kind = j.get("kind").text?.takeIf { it in kinds } ?: return null
            val values = if (j.get("values").exists) {
                // Entries with no text are dropped, so the list can come back shorter than it was
                // stored.
                j.get("values").array.mapNotNull { it.text }
            } else {
                null
            }

            // A rule stored without an id gets a fresh random one, so reading the same map twice
            // yields two different ids.
            return EnrichmentRule(
                id = j.get("id").text ?: UUID.randomUUID().toString(),
                kind = kind,
                values = values,
                // Missing or non-boolean counts as enabled.
                enabled = j.get("enabled").bool != false,
            )
        }
    }
}
