package company.thetool.everything.features.brief

/** Waiting-on-you conversations, or null if the call fails. */
internal suspend fun fetchWaitingOrNull(): List<WaitingConversation>? =
    runCatching { BriefService.waitingOnYou() }.getOrNull()
