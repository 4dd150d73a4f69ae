package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.JsonValue

/** One group of senders.
 *  members is opaque JSON. */
data class SeqSenderGroup(
    val id: String,
    val name: String,
    val members: List<JsonValue>,
)
