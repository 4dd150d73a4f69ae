/*
 * Deletes the token by its id, then reloads the list whatever the call returned.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun deleteToken(model: AppsModel, installId: String, token: SJ, tokens: MutableState<List<SJ>>) {
  model.call(installId, "/tokens/${token["id"].str}", "DELETE")
  tokensSectionLoad(installId, tokens)
}
