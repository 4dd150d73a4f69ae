/*
 * Watches a sign-in WebView and, after any page load that yields a Reddit session cookie,
 * refreshes the session in a coroutine and ends sign-in.
 */
package company.thetool.everything.features.social

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RedditConnectWebViewClient(
    private val scope: CoroutineScope,
    private val signingIn: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        if (RedditCookies.captureFromWebView()) {
            scope.launch {
                RedditSession.refresh()
                // Runs after refresh returns, so the toast and the signingIn reset follow the
                // refreshed session.
                Haptic.success(); Toasts.show("Reddit connected"); signingIn.value = false
            }
        }
    }
}
