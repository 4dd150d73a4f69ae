/*
 * Acts as the composable content of an AnimatedVisibility for the slash-command menu. When s is
 * present, it shows SlashMenu anchored at s.second. A picked DocBlockStyle is passed to applySlash
 * together with the slash triple, the store, the media-picker launcher, the coroutine scope, nav
 * and the plusFor and photoAfter state holders.
 */
package company.thetool.everything.features.docs

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope

/** The slash-command menu; applies the picked block style. */
internal class DocSlashMenuPopup(
    private val s: Triple<String, String, Int>?,
    private val slash: Triple<String, String, Int>,
    private val store: DocEditorStore,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val nav: AppNav,
    private val plusFor: MutableState<String?>,
    private val photoAfter: MutableState<String?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedVisibilityScope) {
        // When s is null the popup draws nothing, even though the animated scope is still
        // supplied.
        s?.let {
            // Only the second element of s is read, as the anchor, and the pick handler works on
            // slash rather than s. The lambda is remembered with five keys. plusFor and photoAfter
            // are not among them, so the holders it captured stay in use until one of the keys
            // changes.
            SlashMenu(anchor = it.second, onPick = remember(slash, store, launcher, scope, nav) {
                { style: DocBlockStyle ->
                    applySlash(slash, store, plusFor, launcher, scope, photoAfter, nav, style)
                }
            })
        }
    }
}
