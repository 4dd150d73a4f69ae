package company.thetool.everything.features.contracts

/**
 * A file the user picked, held in memory. [isPdf] tells whether [data] holds a PDF.
 */
data class CPickedFile(val name: String, val data: ByteArray, val isPdf: Boolean)
