package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/**
 * A moving entry of a brief.
 *
 * @property id Identifier of the entry.
 * @property title Title of the entry.
 * @property body Body text of the entry.
 * @property facing Audience label; defaults to `"external"` when parsed.
 * @property evidence Cited evidence entries; malformed entries are dropped.
 * @property refs Entity references parsed from the `refs` object.
 */
data class BriefMoving(
    val id: String,
    val title: String,
    val body: String,
    val facing: String,
    val evidence: List<BriefEvidence>,
    val refs: BriefRefs,
) {
    /**
     * A missing `id` or `title` makes `!!` throw, so the whole entry fails to parse. Callers that
     * wrap this call in `runCatching` drop the entry.
     */
    companion object {
        /**
         * Decodes a single moving entry. Requires `id` and `title`; missing
         * `body` defaults to `""`; `facing` defaults to `"external"`;
         * malformed evidence entries are dropped silently.
         */
        fun parse(j: JsonElement): BriefMoving = BriefMoving(
            id = j.s("id")!!,
            title = j.s("title")!!,
            body = j.s("body") ?: "",
            facing = j.s("facing") ?: "external",
            evidence = j.list("evidence").mapNotNull {
                // A failing evidence entry is caught here, so it is left out without discarding
                // the moving entry it belongs to.
                runCatching { BriefEvidence.parse(it) }.getOrNull()
            },
            refs = BriefRefs.parse(j.o("refs"))
        )
    }
}
