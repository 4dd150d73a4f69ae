/*
 * Suspending wrapper that hands the JSON object unchanged to model.follow.
 */
package company.thetool.everything.features.social

import org.json.JSONObject

internal suspend fun followSub(model: SocialRedditModel, obj: JSONObject) {
    model.follow(obj)
}
