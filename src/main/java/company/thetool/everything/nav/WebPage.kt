/*
 * Shows a web route from app.sample.example inside a WebView hosted by Page. It first awaits
 * WebSession.prepareWebView, then builds a WebView that loads the route with embed=true added.
 * WebPageClient callbacks write the loaded, error, back-history and retry state that drives the
 * rest of the screen. A loader covers the page until it has loaded, and an error panel with a
 * retry button replaces it on failure. embedded adds the query flag, and titleFor picks the
 * default title.
 */
package company.thetool.everything.nav

import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import company.thetool.everything.data.WebSession
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.NavApp
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Type

@Composable
fun WebPage(path: String, title: String = titleFor(path)) {
    // These four values are keyed on path, so a new route resets them. view and canGoBack are not
    // keyed.
    var loaded by remember(path) { mutableStateOf(false) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    var sessionReady by remember(path) { mutableStateOf(false) }
    // onAuthRecovered bumps this counter, which re-runs the LaunchedEffect below for the same
    // path.
    var attempt by remember(path) { mutableIntStateOf(0) }
    var view by remember { mutableStateOf<WebView?>(null) }
    var canGoBack by remember { mutableStateOf(false) }

    // Prepare the web session before the WebView is shown; later attempts reload the page.
    LaunchedEffect(path, attempt) {
        // Runs once for each (path, attempt) pair, and the WebView is not created until this
        // returns and sessionReady is set.
        WebSession.prepareWebView()
        sessionReady = true
        // Attempt 0 skips this because the factory loads the URL itself. Later attempts reload the
        // route in the existing view.
        if (attempt > 0) view?.loadUrl(embedded("https://app.sample.example" + path))
    }

    // Back is taken only while the WebView has history, so otherwise the default back action still
    // applies.
    BackHandler(enabled = canGoBack) { view?.goBack() }

    Page(title) {
        Box(Modifier.fillMaxSize().padding(it), contentAlignment = Alignment.TopStart) {
            // When path changes, sessionReady drops to false, so the old WebView leaves
            // composition and onRelease destroys it before a new one is built.
            if (sessionReady) AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        CookieManager.getInstance().setAcceptCookie(true)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = WebPageClient(
                            onLoadError = { error = it },
                            onLoaded = { loaded = true },
                            onCanGoBack = { canGoBack = it },
                            onAuthRecovered = { attempt++ },
                        )
                        loadUrl(embedded("https://app.sample.example" + path))
                        // Stored so that the effect, the back handler and the retry button can
                        // reach the live WebView.
                        view = this
                    }
                },
                modifier = Modifier.fillMaxSize().alpha(if (loaded && error == null) 1f else 0f),
                onRelease = { released ->
                    if (view === released) view = null
                    released.destroy()
                },
            )

            // The WebView stays at alpha 0 while this loader shows, so the page can keep loading
            // out of sight.
            AnimatedVisibility(
                visible = !loaded && error == null,
                enter = fadeIn(Motion.smooth()),
                exit = fadeOut(Motion.smooth()),
            ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { WaveLoader() } }

            error?.let { message ->
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(message, style = Type.body.copy(color = Type.secondary.color), textAlign = TextAlign.Center)
                    // Clearing error and loaded brings the loader back, and reload repeats the
                    // WebView's current page.
                    GlassCapsuleButton("Try again", onClick = {
                        error = null
                        loaded = false
                        view?.reload()
                    })
                }
            }
        }
    }
}

/** Adds embed=true to the URL unless it already has an embed parameter. */
fun embedded(url: String): String {
    val uri = Uri.parse(url)
    // An existing embed value is kept as is, so a URL ending in a?embed=false is returned
    // unchanged, while a plain a becomes a?embed=true.
    if (uri.getQueryParameter("embed") != null) return url
    return uri.buildUpon().appendQueryParameter("embed", "true").build().toString()
}

/** Readable title for a web route. */
fun titleFor(href: String): String = Href.parse(href).run {
    // For a settings route, the tab value has each hyphen turned into a space and each word
    // capitalized, so privacy-policy gives Privacy Policy.
    if (this.path.startsWith("/settings")) param("tab")?.replace('-', ' ')?.split(' ')
        ?.joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }?.let { return it }
    // If there is no settings tab, the label of the matching NavApp entry is used, or an empty
    // string when none matches.
    NavApp.find(this.path)?.label ?: ""
}
