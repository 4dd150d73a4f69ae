/*
 * Wraps `loadLinksScreen` as a suspend callable that holds the five state objects it fills, so
 * callers start the load without passing arguments.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

internal class LinksScreenLoad(
    private val links: MutableState<List<LinkItem>>,
    private val baseUrl: MutableState<String?>,
    private val customDomain: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        loadLinksScreen(links, baseUrl, customDomain, failure, loaded)
    }
}
