/*
 * Lazy list item content that draws the framework at an index as a card that opens it on click.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.nav.AppNav

internal class FrameworkItem(
    private val items: List<SJ>,
    private val nav: AppNav,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val f = items[index]
        // Keyed on nav and the item, so the same action instance survives recomposition until
        // either changes.
        val onClick = remember(nav, f) { OpenFrameworkAction(nav, f) }
        FrameworkCard(framework = f, onClick = onClick)
    }
}
