/*
 * Composable for a lazy-list item that ignores its item scope. It shows the empty-skills message
 * with the navSkills icon and an add button wired to the same editing state that was passed in.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

internal class SkillsEmptyState(private val editingState: MutableState<SkillEditTarget?>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        EmptyState(
            icon = Icon.navSkills,
            title = "No skills yet",
            body = "Save a prompt the agent can run on demand or on a schedule.",
            action = SkillsAddButton(editingState = editingState),
        )
    }
}
