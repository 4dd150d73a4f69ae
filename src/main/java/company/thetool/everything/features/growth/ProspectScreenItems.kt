/*
 * Supplies a six-row loading skeleton and three fixed-text empty notes for people, companies and
 * subreddits. The skeleton uses the same settings as the products skeleton except for an added
 * 10dp gap.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkelTrail

// Static composable list items used by ProspectScreen.

internal val prospectLoadingRows: @Composable LazyItemScope.() -> Unit = { SkelRows(6, SkelLead.Avatar(40.dp), trailingWidths = 3, trail = SkelTrail.Button, gap = 10.dp) }

/**
 * Each note differs only in its label string.
 */
internal val noPeopleNote: @Composable LazyItemScope.() -> Unit = {
    EmptyNote("No people found")
}

internal val noCompaniesNote: @Composable LazyItemScope.() -> Unit = {
    EmptyNote("No companies found")
}

internal val noSubredditsNote: @Composable LazyItemScope.() -> Unit = {
    EmptyNote("No subreddits found")
}
