/*
 * Shows the Messaging page title, with the given switcher beside it, as one lazy list item through
 * a callable class and an extension wrapper.
 */
package company.thetool.everything.features.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle

private class MessagingPageTitle(private val switcher: PageBarSwitcher): @Composable (LazyItemScope) -> Unit {
    /**
     * The item scope goes unused, so the title draws the same in any list slot.
     */
    @Composable override operator fun invoke(item: LazyItemScope) = PageTitle("Messaging", switcher)
}

/** The page title with the team / community switcher beside it. */
@Composable
internal fun LazyItemScope.MessagingScreenSwitcherItem(switcher: PageBarSwitcher) = MessagingPageTitle(switcher)(this)
