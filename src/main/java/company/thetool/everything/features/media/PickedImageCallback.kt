/*
 * Wraps a picker's Uri result as a function object. Each invoke passes the captured scope, busy
 * state, context and both callbacks, plus the picked uri, to onPickedImage.
 */
package company.thetool.everything.features.media

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Picker result callback that hands the chosen image to [onPickedImage]. */
internal class PickedImageCallback(
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val context: Context,
    private val onDone: () -> Unit,
    private val onClose: () -> Unit,
) : (Uri) -> Unit {
    /**
     * Passes the uri on unchanged along with every stored field.
     */
    override fun invoke(uri: Uri) = onPickedImage(scope, busy, context, onDone, onClose, uri)
}
