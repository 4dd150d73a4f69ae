/*
 * Builds a suspend block for refreshing that calls the same load as the loader above.
 */
package company.thetool.everything.features.social

import kotlinx.coroutines.CoroutineScope

internal fun SocialRedditModelRefresher(
    model: SocialRedditModel,
): (suspend CoroutineScope.() -> Unit) = { model.load() }
