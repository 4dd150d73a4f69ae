/*
 * Suspends while the given messaging model loads, returning whatever its load returns.
 */
package company.thetool.everything.features.messaging

internal suspend fun loadMessages(model: MessagingModel) = model.load()
