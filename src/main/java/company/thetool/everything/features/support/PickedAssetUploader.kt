/*
 * Lets a file-picker callback that takes a Uri start an upload for one entity by holding its
 * scope, context and shared states.
 */
package company.thetool.everything.features.support

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import kotlinx.coroutines.CoroutineScope

class PickedAssetUploader(
    private val scope: CoroutineScope,
    private val context: Context,
    private val entity: String,
    private val entityId: String,
    private val uploading: MutableState<Boolean>,
    private val assets: MutableState<List<SJ>>,
) : (Uri) -> Unit {
    /**
     * Each picked Uri launches its own upload coroutine and returns without waiting for it.
     */
    override fun invoke(uri: Uri) {
        onPickedUri(scope, context, entity, entityId, uploading, assets, uri)
    }
}
