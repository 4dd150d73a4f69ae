package company.thetool.everything.features.agent

/** A draft's attachment, with an optional storage path and base64 contents. */
data class DraftAttachment(
    val id: String,
    val filename: String,
    val mimeType: String,
    val storagePath: String?,
    val base64: String?,
)
