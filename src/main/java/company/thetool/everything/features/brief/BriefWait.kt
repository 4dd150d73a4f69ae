package company.thetool.everything.features.brief

/** Waiting state of the brief: working, quiet, or a notice with its reason. */
sealed class BriefWait {
    data object Working : BriefWait()

    data object Quiet : BriefWait()

    /**
     * The only case carrying data; equality compares its reason.
     */
    data class Notice(val reason: BriefWaitReason) : BriefWait()
}
