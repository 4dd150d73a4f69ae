package company.thetool.everything.features.support

import company.thetool.everything.auth.Auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches a stored invoice's PDF bytes from the backend, authed with the
 * current access token (`GET /api/finance/invoices/:id/pdf`).
 */
internal suspend fun invoicePdf(id: String): ByteArray = withContext(Dispatchers.IO) {
    // Signed-out callers fail here before any request is built.
    val token = Auth.accessToken() ?: error("Signed out")
    val request = Request.Builder()
        .url("https://app.example/api/finance/invoices/${SupportService.enc(id)}/pdf")
        .header("Authorization", "Bearer $token")
        .build()
    val client = OkHttpClient()
    // `use` closes the response on both the error and success paths.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) error("Couldn't load the PDF (${response.code}).")
        // A successful response with no body yields an empty array, not an error.
        response.body?.bytes() ?: ByteArray(0)
    }
}
