/*
 * Lets the user choose a scope from id-name pairs. Each choice updates two caller-owned states in
 * order: the scope itself, then a scope id derived from the model for that scope.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun ScopePicker(
    scopes: List<Pair<String, String>>,
    model: GoalsModel,
    scopeDelegate: MutableState<String>,
    scopeIdDelegate: MutableState<String>,
) {
    InsightPicker(
        options = scopes.map { (id, name) -> PickerOption(id, name) },
        value = scopeDelegate.value,
        label = "scope",
        false,
        onValueChange = remember<(String) -> Unit>(model) {
            { next ->
                scopeDelegate.value = next
                // Changing the scope resets the scope id to the default for that scope.
                scopeIdDelegate.value = when (next) {
                    "user" -> model.userId ?: ""
                    "team" -> model.teams.firstOrNull()?.get("id")?.text ?: ""
                    else -> ""
                }
            }
        },
    ) { ScopeLabel(scopes, scopeDelegate) }
}
