package company.thetool.everything.features.media

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Uploads a picked screenshot; any failure counts as "not uploaded".
 * Clears the busy label, then closes the sheet on success or shows an error.
 */
internal fun CoroutineScope.uploadPickedScreenshot(
    context: Context,
    uri: Uri,
    busy: MutableState<String?>,
    onDone: () -> Unit,
    onClose: () -> Unit,
): Job = launch {
    // A thrown exception and a false result both become false, so both take the error branch.
    val ok = runCatching { uploadScreenshot(context, uri) }.getOrDefault(false)
    // Cleared before either branch, so the busy label never stays set after an attempt.
    busy.value = null
    if (ok) {
        Toasts.show("Screenshot added")
        onDone()
        onClose()
    } else {
        Toasts.error("Couldn't upload the screenshot")
    }
}
