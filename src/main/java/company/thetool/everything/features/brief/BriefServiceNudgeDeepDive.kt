/*
 * Posts the brief service's time zone to the deep-dive endpoint when invoked, swallowing any
 * thrown error so a failed request never reaches the caller.
 */
package company.thetool.everything.features.brief

import company.thetool.everything.api.Api
import kotlinx.coroutines.CoroutineScope

internal class BriefServiceNudgeDeepDive : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    try {
      Api.postJson(path = "/api/home/brief/deep-dive", body = mapOf<String, String>("tz" to BriefService.timeZone))
    } catch (_: Throwable) {
      // Best effort; failures are ignored.
    }
  }
}
