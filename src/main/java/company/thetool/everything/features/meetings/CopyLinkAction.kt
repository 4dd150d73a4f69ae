/*
 * Binds a link and a share-origin state into a no-argument callback that passes both to copyLink.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

internal class CopyLinkAction(
    private val link: String,
    private val shareOrigin: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        copyLink(shareOrigin, link)
    }
}
