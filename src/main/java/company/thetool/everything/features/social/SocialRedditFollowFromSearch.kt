/*
 * Wraps a call to followFromSearchMenu as a no-argument function object, holding the scope, menu
 * and pending flags, model and search result until invoked.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SocialRedditFollowFromSearch(
    val scope: CoroutineScope,
    val menu: MutableState<Boolean>,
    val pending: MutableState<Boolean>,
    val model: SocialRedditModel,
    val obj: JSONObject,
) : () -> Any? {
    override fun invoke(): Any? {
        return followFromSearchMenu(scope, menu, pending, model, obj)
    }
}
