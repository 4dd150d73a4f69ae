/*
 * Forwards each suspending load call unchanged to the injected model.
 */
package company.thetool.everything.features.social

class SocialRedditLoader(
    private val model: SocialRedditModel,
) {
    suspend fun load() {
        model.load()
    }
}
