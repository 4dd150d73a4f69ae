package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/** One open item: who is waiting, what they ask for, on which channel and since when. */
data class BriefWaiting(
    val id: String,
    val who: String,
    val ask: String,
    val channel: String,
    val `when`: String?,
    val refs: BriefRefs,
) {
    companion object {
        /**
         * id is required and the !! throws when it is missing; who and ask fall back to empty,
         * channel to "email".
         */
        fun parse(j: JsonElement) = BriefWaiting(
            id = j.s("id")!!,
            who = j.s("who").orEmpty(),
            ask = j.s("ask").orEmpty(),
            channel = j.s("channel") ?: "email",
            `when` = j.s("when"),
            refs = BriefRefs.parse(j.o("refs")),
        )
    }
}
