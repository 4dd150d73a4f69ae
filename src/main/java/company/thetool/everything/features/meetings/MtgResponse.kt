/*
 * Meeting response states, each holding its raw string, with a parser that turns text back into a
 * state.
 */
package company.thetool.everything.features.meetings

enum class MtgResponse(val raw: String) {
    Accepted("accepted"),
    Declined("declined"),
    Tentative("tentative"),
    NeedsAction("needsAction");

    /**
     * Matching lowercases the input, so "ACCEPTED" gives Accepted, while "needsAction" matches no
     * branch but still yields NeedsAction.
     */
    companion object {
        // Any unknown or missing value maps to NeedsAction.
        fun of(raw: String?): MtgResponse = when (raw?.lowercase()) {
            "accepted" -> Accepted
            "declined" -> Declined
            "tentative" -> Tentative
            else -> NeedsAction
        }
    }
}
