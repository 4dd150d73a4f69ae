/*
 * Wraps a Compose UriHandler as a plain function that opens the given URI string.
 */
package company.thetool.everything.features.meetings

import androidx.compose.ui.platform.UriHandler

private class UriHandlerOpenUri(
    private val uriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(uri: String) {
        uriHandler.openUri(uri)
    }
}
