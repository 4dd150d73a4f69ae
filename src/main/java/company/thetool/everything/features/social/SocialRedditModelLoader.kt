/*
 * Wraps the model's load call in a suspend block on a coroutine scope, so a caller can launch it
 * later.
 */
package company.thetool.everything.features.social

import kotlinx.coroutines.CoroutineScope

internal fun SocialRedditModelLoader(
    model: SocialRedditModel,
): (suspend CoroutineScope.() -> Unit) = { model.load() }
