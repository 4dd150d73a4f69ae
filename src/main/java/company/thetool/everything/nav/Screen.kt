package company.thetool.everything.nav

import androidx.compose.runtime.Composable

/**
 * Immersive defaults to false; modal marks a screen presented over the current one (a sign-in
 * sheet, say) rather than a page of its own; content is this screen's composable body.
 */
class Screen(
    val immersive: Boolean = false,
    val modal: Boolean = false,
    val content: @Composable () -> Unit,
)
