/*
 * Reads six optional reference ids from a JSON object into one value holder.
 */
package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/** Referenced ids, all optional. */
data class BriefRefs(
    val contactId: String? = null,
    val companyId: String? = null,
    val dealId: String? = null,
    val taskId: String? = null,
    val conversationId: String? = null,
    val eventId: String? = null,
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor's parameter order.
         */
        fun parse(j: JsonElement?) = BriefRefs(
            j.s("contactId"), j.s("companyId"), j.s("dealId"),
            j.s("taskId"), j.s("conversationId"), j.s("eventId"),
        )
    }
}
