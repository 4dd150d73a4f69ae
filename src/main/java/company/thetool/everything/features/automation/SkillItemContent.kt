/*
 * Renders one lazy-list item as a skill card. It looks up the item by index, attaches an open
 * action for clicks, and nests the actions row inside the card. Navigation, scope and the three
 * state holders are passed down unchanged to the row and its menu.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

internal class SkillItemContent(
    private val items: List<JsonValue>,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val skills: MutableState<List<JsonValue>>,
    private val editing: MutableState<SkillEditTarget?>,
    private val confirmDelete: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; the element is unwrapped so it can key remember and be
        // wrapped again below.
        val element = items[index].json
        // The open action is reused while nav and element stay the same.
        val clickClick = remember(nav, element) { OpenSkillAction(nav, element) }
        SkillCard(JsonValue(element), clickClick) {
            SkillActionsRow(nav, scope, element, skills, editing, confirmDelete)
        }
    }
}
