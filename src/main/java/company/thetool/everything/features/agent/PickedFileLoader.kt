package company.thetool.everything.features.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import java.util.UUID

/**
 * Loads picked URIs into pending files: reads + classifies each file and,
 * for images, decodes a bitmap used as its preview thumbnail.
 */
internal suspend fun loadPickedFiles(
    uris: List<Uri>,
    context: Context,
    pendingFiles: MutableState<List<AgentChatStore.PendingFile>>,
    pendingThumbs: SnapshotStateMap<String, Bitmap>,
) {
    for (uri in uris) {
        // URIs that ComposerFile.from cannot read are skipped silently, and the rest still load.
        val file = ComposerFile.from(context, uri) ?: continue
        // A fresh id links the thumbnail to its pending entry, so picking the same URI twice gives
        // two entries.
        val id = UUID.randomUUID().toString()
        if (file.isImage) {
            // An image that fails to decode stays pending without a thumbnail.
            runCatching {
                BitmapFactory.decodeByteArray(file.data, 0, file.data.size)
            }.getOrNull()?.let { pendingThumbs[id] = it }
        }
        // A new list is assigned instead of mutating the old one, so state readers see each file
        // as it arrives.
        pendingFiles.value = pendingFiles.value + AgentChatStore.PendingFile(id, file)
    }
}
