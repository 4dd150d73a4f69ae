package company.thetool.everything.nav

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Hosts the root page: records main-frame load failures for the error overlay, tracks back
 *  navigation, and on a navigation to the login route calls [onAuthRecovered] instead of loading it. */
internal class WebPageClient(
    private val onLoadError: (String?) -> Unit,
    private val onLoaded: () -> Unit,
    private val onCanGoBack: (Boolean) -> Unit,
    private val onAuthRecovered: () -> Unit,
) : WebViewClient() {
    /**
     * A new load clears a previous failure, so a retry removes the overlay.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { onLoadError(null) }
    override fun onPageFinished(view: WebView, url: String) { onLoaded(); onCanGoBack(view.canGoBack()) }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored so one broken image doesn't show the overlay.
        if (request.isForMainFrame) onLoadError("This page didn't load. Check your connection.")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Only host and path are compared, so any scheme or query on the login route counts. The
        // page never loads it, and onAuthRecovered reacts instead.
        if (uri.host == Uri.parse("https://workspace.example").host && uri.path == "/login") {
            onAuthRecovered()
            return true
        }
        // Own-site links that aren't in embed mode are loaded into this same view in embed mode.
        if (uri.host == Uri.parse("https://workspace.example").host && uri.getQueryParameter("embed") == null) {
            view.loadUrl(embedded(uri.toString()))
            return true
        }
        // Other hosts load normally in this view.
        return false
    }
}
