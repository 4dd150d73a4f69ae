package company.thetool.everything.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** Destination content that shows the root of the tab at [tabIndex]. */
internal fun shellTabRootContent(tabIndex: Int): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { TabRoot(tabIndex) }
