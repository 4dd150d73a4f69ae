package company.thetool.everything.features.calls

/** Decoded call-list proposal: the proposed ids plus why each person was
 *  chosen and the criteria used. */
data class CallListProposal(
    val ids: List<String>,
    val reasons: Map<String, String>,
    val criteria: List<String>
)
