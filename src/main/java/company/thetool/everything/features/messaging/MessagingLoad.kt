package company.thetool.everything.features.messaging

/**
 * Suspends, so it can only be called from a coroutine or another suspend function.
 */
private suspend fun loadMessages(model: MessagingModel) = model.load()
