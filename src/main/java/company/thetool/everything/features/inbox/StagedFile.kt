package company.thetool.everything.features.inbox

import android.graphics.Bitmap
import java.util.UUID

/**
 * A file the user has picked but not yet sent.
 */
data class StagedFile(
    val id: String = UUID.randomUUID().toString(),
    val file: ComposerFile,
    /** preview image, if any */
    val thumbnail: Bitmap? = null,
    /** upload progress, if any */
    val progress: Float? = null,
    /** storage path, if any */
    val storagePath: String? = null,
    /** inline HTML for the file, if any */
    val inlineHtml: String? = null,
)
