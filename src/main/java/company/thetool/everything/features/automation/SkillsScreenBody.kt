/*
 * Builds the skills screen's scrollable content as a function object that a pull-to-refresh box
 * calls with its BoxScope. The caller passes in the lists already split into the user's skills,
 * templates and visible skills. It also passes shared MutableState holders (search flag and text,
 * the skills list, the edit target, the pending delete id), which are handed on to the search bar,
 * empty state and skill cards. A null skills list means loading. The user's section and the
 * templates section are chosen separately, so templates render below whatever the first section
 * shows.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope

// Content of the pull-to-refresh box: search bar, the user's skills, then the template list.
internal class SkillsScreenBody(private val padding: PaddingValues, private val mine: List<J>, private val templates: List<J>, private val visible: List<J>, private val nav: AppNav, private val scope: CoroutineScope, private val searching: MutableState<Boolean>, private val search: MutableState<String>, private val skills: MutableState<List<J>?>, private val editing: MutableState<SkillEditTarget?>, private val confirmDelete: MutableState<String?>) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(pullRefresh: BoxScope) {
        // Bottom padding is the incoming bottom inset plus 40dp, and rows are spaced 12dp apart.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 40.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                searchBar(searching, search)
            }
            when {
                // Branch order matters: the null check runs first, so a loading list never reaches
                // the empty or list branches. When mine is empty but templates are not, no branch
                // matches and only the templates follow.
                skills.value == null -> {
                    item {
                        loadingState()
                    }
                }
                // The empty state appears only when both lists are empty.
                mine.isEmpty() && templates.isEmpty() -> {
                    item {
                        emptyState(editing)
                    }
                }
                mine.isNotEmpty() -> {
                    // visible can be empty while mine is not, which shows a single "No matches"
                    // row instead of cards.
                    if (visible.isEmpty()) {
                        item {
                            Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                IconView(Icon.search, 22.dp, tint = Palette.ink.copy(alpha = 0.35f))
                                // sizeIn gives the text at least 300dp of height, and
                                // wrapContentSize centres it inside that area.
                                Text("No matches", Modifier.sizeIn(minHeight = 300.dp).fillMaxWidth().wrapContentSize(), style = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.5f)))
                            }
                        }
                    }
                    // Cards are keyed by their "id" text so their state follows the skill when the
                    // list changes. LazyColumn keys must be unique, and a skill with no id gets
                    // the empty key.
                    itemsIndexed(visible, key = { _, j -> j["id"].text ?: "" }) { _, j ->
                        SkillCard(j, nav, scope, skills, editing, confirmDelete)
                    }
                }
            }
            // The templates section depends only on templates, so it also shows under loading,
            // empty or list content.
            if (templates.isNotEmpty()) {
                item {
                    templatesHeader()
                }
                itemsIndexed(templates) { _, t ->
                    Row(Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card).tap(onClick = UseSkillAction(t.json, scope, nav)).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // A template without icon_color falls back to the fixed default colour.
                        RoutineGlyph(t["icon"].text, t["icon_color"].text ?: "#E5E0EE", size = 34.dp, icon = Icon.navSkills)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            val name = t["name"].text
                            Text(name ?: "", style = Type.sans(size = 14.sp, weight = FontWeight.Medium, color = Palette.ink))
                            val description = t["description"].text
                            // The description line is left out when absent, and is capped at two
                            // lines otherwise.
                            if (description != null) {
                                Text(description, maxLines = 2, style = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                            }
                        }
                        IconView(Icon.plus, 13.dp, tint = Palette.ink.copy(alpha = 0.5f))
                    }
                }
            }
        }
    }
}
