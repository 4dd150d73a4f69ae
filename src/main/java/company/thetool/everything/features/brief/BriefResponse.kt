package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/**
 * The whole brief payload: { brief, refs, run, stale, revisable, date, timezone }.
 * brief, run, date and timezone may be absent.
 */
data class BriefResponse(
    val brief: BriefRow?,
    val refs: BriefRefIndex,
    val run: BriefRunState?,
    val stale: Boolean,
    val revisable: Boolean,
    val date: String?,
    val timezone: String?,
) {
    companion object {
        /**
         * A brief row that throws while parsing becomes null rather than failing the whole
         * response, but run has no such guard. stale and revisable default to false.
         */
        fun parse(json: JsonElement?): BriefResponse = BriefResponse(
            brief = json.o("brief")?.let { runCatching { BriefRow.parse(it) }.getOrNull() },
            refs = BriefRefIndex.parse(json.o("refs")),
            run = json.o("run")?.let { BriefRunState.parse(it) },
            stale = json.b("stale") ?: false,
            revisable = json.b("revisable") ?: false,
            date = json.s("date"),
            timezone = json.s("timezone"),
        )
    }
}
