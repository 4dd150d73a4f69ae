/*
 * Composable content for a Box that lays out a skill's detail screen as one lazy column. Until the
 * skill state holds a value it shows a centered spinner. After that it lists a header, then an
 * actions item that also gets the id, scope and both mutable states, then the instructions and
 * run-history sections.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

internal class SkillDetailLazyContent(
    private val padding: PaddingValues,
    private val nav: AppNav,
    private val id: String,
    private val scope: CoroutineScope,
    private val skillState: MutableState<JsonValue?>,
    private val runsState: MutableState<List<JsonValue>>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Keeps the outer top inset and adds 40dp below the bottom inset, so a 24dp bottom becomes
        // 64dp; start and end padding stay at zero.
        val listPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 40.dp
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = listPadding,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Reading the state inside the list builder means the item set is rebuilt when the
            // skill loads or is replaced.
            val x = skillState.value
            if (x == null) {
                // Skill not loaded yet
                item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                // Header and actions use the non-null snapshot x; a null key means these items are
                // identified by position.
                item(
                    contentType = null,
                    key = null,
                    content = SkillDetailHeader(skill = x)
                )
                item(
                    contentType = null,
                    key = null,
                    content = SkillDetailActions(
                        nav = nav,
                        id = id,
                        scope = scope,
                        skill = x,
                        skillState = skillState,
                        runsState = runsState
                    )
                )
                instructionsSection(x)
                runHistorySection(runsState)
            }
        }
    }
}
