package company.thetool.everything.features.settings

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.State

/**
 * The editor page's way back to Compose: each edit sends the whole HTML.
 * A lone `<br>` is what an emptied contenteditable leaves behind, so it is
 * reported as an empty signature.
 */
internal class SignatureRichEditorBridge(
    private val view: WebView,
    private val latest: State<(String) -> Unit>,
) {
    /**
     * Without this annotation the page's script cannot call the method.
     */
    @JavascriptInterface
    fun change(html: String) {
        // Only an exact "<br>" is treated as empty; "<br/>" or padded whitespace passes through.
        val snapshot = if (html == "<br>") "" else html
        // Bridge calls arrive on a background thread; hop to the WebView's
        // thread before handing the snapshot on.
        view.post { latest.value(snapshot) }
    }
}
