/*
 * Asks the server to mint a token with fixed chat, reaction and channel scopes. It shows the new
 * secret once through fresh, then reloads the token list.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun createToken(model: AppsModel,
                                installId: String,
                                fresh: MutableState<String?>,
                                tokens: MutableState<List<SJ>>) {

  // A null reply returns early, leaving fresh and the list untouched.
  val sj = model.call(installId, "/tokens", "POST", mapOf(
    "scopes" to listOf("chat:write", "chat:read", "reactions:write", "channels:read"),
  )) ?: return
  val token = sj.get("token")?.text ?: return
  fresh.value = token
  tokensSectionLoad(installId, tokens)
}
