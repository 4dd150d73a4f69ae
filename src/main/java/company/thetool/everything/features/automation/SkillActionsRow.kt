/*
 * Composable that shows the skill actions menu for one row and keeps the menu object across
 * recompositions.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

@Composable
internal fun SkillActionsRow(
    nav: AppNav,
    scope: CoroutineScope,
    element: JsonElement,
    skills: MutableState<List<JsonValue>>,
    editing: MutableState<SkillEditTarget?>,
    confirmDelete: MutableState<String?>,
) {
    // A new menu is built only when nav, scope or element changes; the three state holders stay as
    // first captured for that key.
    val rowMenu = remember(nav, scope, element) {
        SkillActionsMenu(element, nav, scope, skills, editing, confirmDelete)
    }
    RowMenu("Skill actions", content = rowMenu)
}
