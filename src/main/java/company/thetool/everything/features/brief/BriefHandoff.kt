/*
 * Builds the agent route with form-encoded query values, so spaces in the prompt become plus
 * signs.
 */
package company.thetool.everything.features.brief

import java.net.URLEncoder

/** Daily-brief → agent handoff path. */
object BriefHandoff {
  fun path(prompt: String): String {
    val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
    return "/agent?context=${enc("/home")}&title=${enc("Daily brief")}&prompt=${enc(prompt)}"
  }
}
