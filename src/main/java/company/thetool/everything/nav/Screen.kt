package company.thetool.everything.nav

import androidx.compose.runtime.Composable

/**
 * Immersive defaults to false; modal marks a screen presented over the current one (a sign-in
 * sheet, say) rather than a page of its own; content is this screen's composable body.
 * fullScreen is another spelling of immersive (either one makes the screen immersive).
 * [gated] is a flag the growth routes set to false; nothing in the shell gates a screen, so every
 * screen already opens ungated and the flag is only kept for its callers.
 */
class Screen(
    immersive: Boolean = false,
    val modal: Boolean = false,
    fullScreen: Boolean = false,
    val gated: Boolean = false,
    val content: @Composable () -> Unit,
) {
    val immersive: Boolean = immersive || fullScreen
}
