/*
 * Wraps a UriHandler as a string callback that opens each given URI through it.
 */
package company.thetool.everything.features.meetings

import androidx.compose.ui.platform.UriHandler

internal class MtgEventChipOpenUri(
    private val uriHandler: UriHandler
) : (String) -> Unit {
    override fun invoke(it: String) {
        uriHandler.openUri(it)
    }
}
