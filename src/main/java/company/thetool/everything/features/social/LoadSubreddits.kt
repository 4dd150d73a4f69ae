package company.thetool.everything.features.social

/** Runs [SocialRedditModel.load] with its default arguments. */
internal suspend fun loadSubreddits(model: SocialRedditModel) {
    // Suspends until the load returns; any exception from it reaches the caller.
    model.load()
}
