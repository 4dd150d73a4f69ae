package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Scope options (Person / Team / Workspace) and the scope-id reset on selection. */
internal class GoalBundleScopeMenu(
    private val model: GoalsModel,
    private val locked: Boolean,
    private val scope: MutableState<String>,
    private val scopeId: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The third field is false for Team while model.teams is empty, matching its "(none yet)"
        // label; if Team is chosen anyway, the id falls back to an empty string.
        val options = listOf(
            Triple("user", "Person", true),
            Triple("team", if (model.teams.isEmpty()) "Team (none yet)" else "Team", model.teams.isNotEmpty()),
            Triple("workspace", "Workspace", true),
        )
        BundleMenu(options, bundleScope(scope), locked) {
            // The scope is set first; the scope id is reset right after for the new scope.
            setBundleScope(scope, it)
            // Reset the target with the scope: user defaults to self, team to the first
            // team, workspace to the workspace itself.
            setBundleScopeId(scopeId, when (it) {
                "user" -> model.userId.orEmpty()
                "team" -> model.teams
                    .firstOrNull()
                    ?.get("id")
                    ?.text ?: ""
                else -> model.workspace.get("id").str
            })
        }
    }
}
