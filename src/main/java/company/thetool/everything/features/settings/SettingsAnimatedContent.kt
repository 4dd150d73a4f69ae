package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Transition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import company.thetool.everything.nav.AppNav

/**
 * The settings screen content has two modes, switched by the transition's target state:
 *
 *   - TAB mode (true): every group's visible tabs, stacked in a column.
 *   - SEARCH mode (false): a flat list of settings matching the current query.
 */
@Composable
private fun SettingsAnimatedContent(
    transition: Transition<Boolean>,
    groups: List<List<SettingsTab>>,
    queryState: MutableState<String>,
    nav: AppNav,
    focus: FocusManager,
) {
    // Because queryState.value is read in here, each query change recomposes search mode and
    // reruns the search.
    transition.AnimatedContent { showTabs ->
        if (!showTabs) {
            // SEARCH MODE: flat list of matches across every tab.
            val results = SettingsSearchIndex.search(queryState.value, SettingsSession.isAdmin)
            SettingsSection {
                SearchResults(results, queryState, focus, nav).invoke(this)
            }
        } else {
            // TAB MODE: render groups stacked in a top-aligned column, hiding the Profile tab
            // and admin-only tabs for non-admin users.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A group whose tabs are all filtered out still gets a section, with an empty
                // visibleTabs; index stays the group's position in groups.
                for ((index, groupTabs) in groups.withIndex()) {
                    val visibleTabs = groupTabs.filter {
                        // Profile is dropped for every user, admins included; admin-only tabs stay
                        // only while SettingsSession.isAdmin is true.
                        it != SettingsTab.Profile && (!it.adminOnly || SettingsSession.isAdmin)
                    }
                    SettingsSection {
                        SettingsTabRows(index, nav, visibleTabs).invoke(this)
                    }
                }

            }
        }
    }
}
