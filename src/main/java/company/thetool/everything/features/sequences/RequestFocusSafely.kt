package company.thetool.everything.features.sequences

import androidx.compose.ui.focus.FocusRequester

/**
 * Runs [FocusRequester.requestFocus], swallowing any exception it throws.
 */
private fun FocusRequester.requestFocusSafely() {
    // Failures are dropped silently, so the caller never sees them.
    runCatching {
        requestFocus()
    }
}
