/*
 * Builds the target picker for the current scope and writes the chosen id into scopeId, listing
 * members when scope is "user" and teams otherwise.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The people-or-teams target option list and its selection. */
internal class GoalBundleScopeIdMenu(
    private val model: GoalsModel,
    private val scope: MutableState<String>,
    private val scopeId: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val options = if (bundleScope(scope) == "user") {
            // Members without an id text are dropped; the label falls back from full name to email
            // to "Unknown".
            model.members.mapNotNull { m ->
                val id = m.get("id").text ?: return@mapNotNull null
                Triple(id, m.get("full_name").text ?: m.get("email").text ?: "Unknown", true)
            }
        } else {
            // Every scope other than "user", workspace included, lists teams, each labelled by
            // name or "Team".
            model.teams.mapNotNull { t ->
                val id = t.get("id").text ?: return@mapNotNull null
                Triple(id, t.get("name").text ?: "Team", true)
            }
        }
        // This menu always passes false for locked.
        BundleMenu(options, bundleScopeId(scopeId), false) { setBundleScopeId(scopeId, it) }
    }
}
