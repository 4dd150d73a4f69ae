package company.thetool.everything.nav

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Hosts the root page: records main-frame load failures for the error overlay, tracks back
 *  navigation, and on a navigation to the login route bumps [attempt] instead of loading it. */
internal class WebPageClient(
    private val failure: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
    private val canGoBack: MutableState<Boolean>,
    private val attempt: MutableIntState,
) : WebViewClient() {
    /**
     * A new load clears a previous failure, so a retry removes the overlay.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { failure.value = null }
    override fun onPageFinished(view: WebView, url: String) { loaded.value = true; canGoBack.value = view.canGoBack() }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored so one broken image doesn't show the overlay.
        if (request.isForMainFrame) failure.value = "This page didn't load. Check your connection."
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Only host and path are compared, so any scheme or query on the login route counts. The
        // page never loads it, and observers of attempt react instead.
        if (uri.host == Uri.parse("https://workspace.example").host && uri.path == "/login") {
            attempt.intValue++
            return true
        }
        // Own-site links that aren't in embed mode are loaded into this same view in embed mode.
        if (uri.host == Uri.parse("https://workspace.example").host && uri.getQueryParameter("embed") == null) {
            view.loadUrl(uri.toString().embedded())
            return true
        }
        // Other hosts load normally in this view.
        return false
    }
}
