package company.thetool.everything.features.brief

/// The wait rules as pure functions of the brief, the run state and the
/// seconds elapsed since the run state was received (`sinceReceipt`).
object BriefRunReading {
    /// Seconds a fresh request is given for a device to claim it.
    const val CLAIM_GRACE: Double = 60.0

    /// The reason the machine state gives for no device doing the work, if any.
    private fun machineReason(run: BriefRunState?): BriefWaitReason? =
        when (run?.machine) {
            "offline" -> BriefWaitReason.Offline
            "signed_out" ->
                if (run.cliStatus == "missing") BriefWaitReason.MissingCli
                else BriefWaitReason.SignedOut
            "none" -> BriefWaitReason.NoDevice
            else -> null
        }

    /// The wait state to render for the given brief and run.
    fun wait(
        brief: BriefRow?,
        run: BriefRunState?,
        sinceReceipt: Double,
    ): BriefWait {
        if (brief == null) return BriefWait.Quiet

        if (brief.status == "pending") {
            // No run row yet: still working.
            if (run == null) return BriefWait.Working
            // Any other non-null run status still reads as Working.
            return when {
                run.status == "claimed" || run.status == "running" -> BriefWait.Working
                // A machine reason outranks the grace clock. Otherwise elapsed is unclaimedMs/1000
                // plus sinceReceipt, e.g. 45000 ms + 20 s = 65 s, past the 60 s grace, so
                // Unclaimed.
                run.status == "pending" ->
                    machineReason(run)?.let { BriefWait.Notice(it) }
                        ?: if ((run.unclaimedMs ?: 0.0) / 1000 + maxOf(0.0, sinceReceipt) < CLAIM_GRACE) {
                            BriefWait.Working
                        } else {
                            BriefWait.Notice(BriefWaitReason.Unclaimed)
                        }
                // A run without a status next to a pending brief reads as a failure.
                run.status == null ->
                    BriefWait.Notice(machineReason(run) ?: BriefWaitReason.Failed)
                else -> BriefWait.Working
            }
        }

        if (brief.status == "fallback" || brief.status == "failed") {
            // A failed or fallback brief with no error code stays quiet.
            val code = brief.errorCode ?: return BriefWait.Quiet
            // A machine reason from the live run outranks the stored error code. Device-related
            // codes with no such reason render nothing.
            return machineReason(run)?.let { BriefWait.Notice(it) }
                ?: if (listOf("no_device", "device_offline", "auth_required", "cli_missing").contains(code)) {
                    BriefWait.Quiet
                } else if (code == "timeout" || code == "expired") {
                    BriefWait.Notice(BriefWaitReason.TimedOut)
                } else {
                    BriefWait.Notice(BriefWaitReason.Failed)
                }
        }

        return BriefWait.Quiet
    }

    /// Seconds left of the claim grace while a pending run waits on a ready
    /// machine; null when not applicable or already spent.
    fun graceRemaining(
        brief: BriefRow?,
        run: BriefRunState?,
        sinceReceipt: Double,
    ): Double? {
        // Only a ready machine gets a countdown. wait() can still be Working here without one.
        if (brief?.status != "pending" || run?.status != "pending" || run.machine != "ready") return null
        val left = CLAIM_GRACE - ((run?.unclaimedMs ?: 0.0) / 1000 + maxOf(0.0, sinceReceipt))
        // Uses the same sum as wait(), e.g. 15000 ms + 10 s leaves 35. At exactly 60 s this gives
        // null just as wait() turns to Unclaimed.
        return left.takeIf { it > 0 }
    }
}
