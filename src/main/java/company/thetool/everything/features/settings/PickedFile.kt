package company.thetool.everything.features.settings

// Bytes + metadata of a file picked from the device. `ext` is derived from the
// picked filename, falling back to the mime type when the name has no extension.
class PickedFile(val bytes: ByteArray, val name: String, val mime: String) {
    val ext: String
        get() {
            val suffix = name.substringAfterLast('.', "").lowercase()
            // "jpeg" becomes "jpg". A name with no dot, or ending in a dot, falls back to the mime
            // type, and unknown types give "jpg".
            return if (suffix == "jpeg") "jpg" else suffix.ifEmpty {
                when (mime) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "image/gif" -> "gif"
                    "image/heic" -> "heic"
                    else -> "jpg"
                }
            }
        }
}
