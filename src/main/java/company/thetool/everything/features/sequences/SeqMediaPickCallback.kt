package company.thetool.everything.features.sequences

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Adapts the picked-media callback to the {@code (Uri) -> Unit} shape the picker API expects. */
fun seqMediaPickCallback(
    context: Context,
    mediaId: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    isInitial: Boolean,
    store: SeqBuilderStore,
    step: SeqStep,
    variantIndex: Long,
    type: String,
    error: MutableState<String?>,
): (Uri) -> Unit = { uri ->
    onMediaPicked(
        context,
        mediaId,
        scope,
        isInitial,
        store,
        step,
        variantIndex,
        type,
        error,
        uri,
    )
}
