/*
 * Sorts a sequence enrollment into display states from its status, paused reason, reply time and
 * metadata. The checks run in a fixed precedence: a reply wins over a pending approval, and both
 * win over unenrollment or the raw status. The Bucket enum gives the card key, label and colour
 * for each state. Review summaries come from the profile_review entry in the enrollment metadata,
 * and matches does free-text filtering over the contact.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J
import java.time.Instant

/** Derived state of a sequence enrollment: buckets, labels, review details and search. */
object SeqStates {

    /**
     * The reason checks below compare pausedReason with these exact strings, so an enrollment
     * whose stored reason differs by even one character is no longer recognised.
     */
    const val REPLY_PAUSE = "Auto-paused: reply detected"
    const val OPT_OUT = "Opted out: asked us to stop"
    const val PROFILE_REVIEW = "Needs approval: profile changed"

    val intentLabels = mapOf(
        "meeting" to "Meeting", "interested" to "Interested", "question" to "Question",
        "referral" to "Referral", "not_now" to "Not now", "not_interested" to "Not interested",
        "auto_reply" to "Out of office", "opt_out" to "Opted out", "unclear" to "Unlabelled",
    )

    /**
     * Holds the same nine keys as intentLabels, in ranking order.
     */
    val intentOrder = listOf(
        "meeting", "interested", "question", "referral",
        "not_now", "not_interested", "opt_out", "auto_reply", "unclear",
    )

    /**
     * A reply counts through either a non-empty repliedAt or the reply auto-pause reason, so a
     * paused enrollment with no repliedAt still counts as replied.
     */
    fun hasReplied(e: SeqEnrollment): Boolean =
        !e.repliedAt.isNullOrEmpty() || (e.status == "paused" && e.pausedReason == REPLY_PAUSE)

    fun needsApproval(e: SeqEnrollment): Boolean =
        e.status == "paused" && e.pausedReason == PROFILE_REVIEW

    fun isOptOut(e: SeqEnrollment): Boolean =
        e.status == "unenrolled" && e.pausedReason == OPT_OUT

    fun reviewSummary(e: SeqEnrollment): String? {
        // Change labels are joined with a middle dot, so labels A and B give "A · B". Changes with
        // no label text are dropped, which gives an empty string rather than null when no change
        // has a label.
        val changes = J(e.metadata)["profile_review"]["changes"].array
        if (changes.isEmpty()) return null
        return changes.mapNotNull { it["label"].text }.joinToString(" · ")
    }

    fun reviewOutcome(e: SeqEnrollment): String? =
        J(e.metadata)["profile_review"]["outcome"].text

    /**
     * The order decides conflicts: a replied enrollment that also needs review lands in Replied. A
     * status that matches no bucket key, such as "draft", falls back to Active.
     */
    fun bucket(e: SeqEnrollment): Bucket = when {
        hasReplied(e) -> Bucket.Replied
        needsApproval(e) -> Bucket.Review
        e.status == "unenrolled" -> if (isOptOut(e)) Bucket.OptedOut else Bucket.Removed
        else -> Bucket.of(e.status) ?: Bucket.Active
    }

    /**
     * Other statuses only get their first letter capitalised, so "completed" shows as "Completed"
     * here but as "Finished" on its bucket card.
     */
    fun statusLabel(e: SeqEnrollment): String = when {
        hasReplied(e) -> "Replied"
        needsApproval(e) -> "Needs approval"
        else -> e.status.replaceFirstChar { it.uppercase() }
    }

    fun dotKey(e: SeqEnrollment): String = if (hasReplied(e)) "replied" else e.status

    fun isPositive(intent: String?): Boolean = intent in setOf("meeting", "interested", "question")

    /**
     * Returns a time only if it is strictly after now; a past or unparseable value gives null.
     */
    fun awayUntil(e: SeqEnrollment, now: Instant = Instant.now()): Instant? =
        SeqDate.parse(e.oooUntil)?.takeIf { it > now }

    /**
     * Each key is compared with the raw enrollment status in of, so a key and its status string
     * must match exactly.
     */
    enum class Bucket(val key: String, val label: String, val color: String) {
        Total("total", "Total", "darkgray"),
        Active("active", "Active", "green"),
        Review("review", "Needs approval", "orange"),
        Paused("paused", "Paused", "yellow"),
        Replied("replied", "Replied", "teal"),
        Failed("failed", "Failed", "red"),
        Removed("removed", "Removed", "gray"),
        OptedOut("opted_out", "Opted out", "gray"),
        Completed("completed", "Finished", "blue");

        companion object {
            /** The buckets shown as cards, in display order. */
            val cards = listOf(Total, Active, Review, Paused, Replied, Failed, Removed, OptedOut, Completed)
            fun of(key: String) = entries.firstOrNull { it.key == key }
        }
    }

    /** True when every term occurs in the lower-cased contact name, email, job title, headline or company. */
    fun matches(e: SeqEnrollment, terms: List<String>): Boolean {
        // An empty term list matches every enrollment.
        if (terms.isEmpty()) return true
        val c = e.contact
        // With no contact the haystack is empty, so any non-empty term fails. Terms are not
        // lower-cased here, so callers must pass lower-case terms. Matching is by substring, so
        // "ann" matches "Joanna".
        val haystack = listOfNotNull(
            c?.name, c?.email, c?.jobTitle, c?.headline, c?.company?.name, c?.company?.domain,
        ).joinToString(" ").lowercase()
        return terms.all { it in haystack }
    }
}
