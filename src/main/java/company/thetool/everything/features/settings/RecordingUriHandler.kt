package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * uri may be null and is passed on unchecked, so handleRecordingUri decides what a null URI means.
 */
internal class RecordingUriHandler(private val scope: CoroutineScope, private val context: Context, private val busy: MutableState<String?>, private val kind: RecordingKind, private val onDone: () -> Unit, private val pending: MutableState<String?>, private val items: List<JsonNode>) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        handleRecordingUri(scope, context, busy, kind, onDone, pending, items, uri)
    }
}
