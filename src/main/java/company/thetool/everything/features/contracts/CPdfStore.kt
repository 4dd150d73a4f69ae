package company.thetool.everything.features.contracts

import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import java.io.File
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Download-and-open for contract PDFs.
 *
 * Opened documents are cached by their URL with the query string stripped.
 */
object CPdfStore {
    private val cache = LinkedHashMap<String, CPdfDocument>()

    // Returns the cached document for the URL, or downloads and opens it.
    suspend fun document(url: String): CPdfDocument {
        // The cache key ignores the query string.
        val key = url.substringBefore('?')
        cache[key]?.let { return it }

        val bytes = withContext(Dispatchers.IO) {
            Api.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw  CAPI.Failure(response.code, "Failed to load PDF")
                }

                // A missing body counts as a failure, reported with code 0.
                response.body?.bytes() ?: throw CAPI.Failure(0, "Failed to load PDF")
            }
        }
        // Only successfully opened documents are cached, so a failed download or open is retried
        // on the next call.
        return document(bytes).also { cache[key] = it }
    }

    /** Opens PDF bytes already in hand, via a temp file in the app cache. */

    suspend fun document(bytes: ByteArray): CPdfDocument = withContext(Dispatchers.IO) {
        val dir = File(EverythingApp.context.cacheDir, "pdf").apply { mkdirs() }
        // A fresh temp file per call gives each opened document its own file.
        val tmp = File.createTempFile("doc", ".pdf", dir).apply { writeBytes(bytes) }

        // Open errors surface as the same Failure as download errors.
        // The open document keeps its own descriptor, so the temp file goes either way.
        runCatching { CPdfDocument(tmp) }.also { tmp.delete() }.getOrElse {
            throw  CAPI.Failure(0, "Failed to load PDF")
        }

    }
}
