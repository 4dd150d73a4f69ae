/*
 * Builds the action menu for one skill row with four entries: run, edit, clone and delete. Each
 * entry gets its own handler, built from the same skill element and the state holders passed in.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Being a function of MenuScope lets it be passed directly as menu content. The MutableState
 * holders are shared references, so handlers write into the caller's state.
 */
internal class SkillActionsMenu(
    private val element: JsonElement,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val skills: MutableState<List<JsonValue>>,
    private val editing: MutableState<SkillEditTarget?>,
    private val confirmDelete: MutableState<String?>,
) : (MenuScope) -> Unit {
    override fun invoke(rowMenu: MenuScope) {
        rowMenu.item("Run now", Icon.play, onClick = RunSkillAction(element, nav, scope, skills))
        rowMenu.item("Edit", Icon.edit, onClick = EditSkillAction(element, editing))
        rowMenu.item("Clone", Icon.copy, onClick = SkillCloneAction(element, scope, skills))
        // Delete is marked destructive and only gets confirmDelete, so the click records a pending
        // confirmation rather than removing the skill.
        rowMenu.item("Delete", Icon.trash, destructive = true, onClick = SkillDeleteAction(element, confirmDelete))
    }
}
