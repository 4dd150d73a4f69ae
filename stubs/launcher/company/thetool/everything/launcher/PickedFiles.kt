// The system file picker's documents (a platform service, not rebuilt): the content provider behind the Uri that
// `Phone.pick` hands the app, serving the picked file's name, size, type and bytes to the app's ContentResolver.
package company.thetool.everything.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Serves a file named by the absolute path in its content Uri: query gives its name and size,
 * getType guesses a type from the name, and openFile opens it read-only whatever mode is asked.
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(uri.path.orEmpty()).takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "company.thetool.everything.launcher.picked"

        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }
}
