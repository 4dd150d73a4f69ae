package company.thetool.everything.nav

import androidx.compose.runtime.Composable

/**
 * Immersive defaults to false; content is this screen's composable body.
 */
class Screen(
    val immersive: Boolean = false,
    val content: @Composable () -> Unit,
)
