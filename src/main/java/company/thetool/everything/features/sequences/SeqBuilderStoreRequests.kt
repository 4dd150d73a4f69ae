package company.thetool.everything.features.sequences

// MARK: - Requests
//
// Requests made by [SeqBuilderStore] during the data-load phase.

/** Fetches all team members. */
internal suspend fun loadMembers(): List<SeqMember> = SeqService.members()

/** Fetches the sequence row for the current builder session's ID. */
internal suspend fun loadSequence(store: SeqBuilderStore): SeqSequence = SeqService.sequence(store.id)

/** Fetches all steps for the current builder session's ID. */
internal suspend fun loadSteps(store: SeqBuilderStore): List<SeqStep> = SeqService.steps(store.id)
