/*
 * Serializable response holding string-keyed attendee records, deals, a workspace id and a
 * string-to-string name map.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent JSON keys decode to null instead of failing.
 */
@Serializable
data class MtgAttendeesResponse(
    val attendees:    Map<String, MtgRecord?>? = null,
    val deals:        List<MtgDeal>?          = null,
    val workspaceId:  String?                 = null,
    val googleNames:  Map<String, String>?    = null
)
