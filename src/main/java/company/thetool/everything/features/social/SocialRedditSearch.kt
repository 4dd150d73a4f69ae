package company.thetool.everything.features.social

/** Runs the submitted search: the first page of posts for [SocialRedditModel.submitted]. */
internal suspend fun searchReddit(model: SocialRedditModel) = model.load()

/** Loads the feed again from its first page (after the search was cleared). */
internal suspend fun reloadReddit(model: SocialRedditModel) = model.load()
