/*
 * Shows the Reddit connect screen from `RedditSession`'s `state`, `username` and `icon` flows,
 * plus a local `signingIn` flag that chooses what is drawn. While the flag is true, a `WebView`
 * opens Reddit's login page. The flag is handed to `RedditConnectWebViewClient` together with the
 * composition's coroutine scope, so that client can write it. While the flag is false, an account
 * card is shown with buttons that either set the flag back to true or disconnect the session and
 * leave the screen.
 */
package company.thetool.everything.features.social

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.OatButton

/** Reddit connect screen: while signing in, shows Reddit's web login in a WebView; once connected,
 * shows the account with options to sign in again (when expired) or disconnect. */
@Composable
fun RedditConnectScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val state by RedditSession.state.collectAsState()
    val username by RedditSession.username.collectAsState()
    val icon by RedditSession.icon.collectAsState()
    // `remember` computes the initial value only once, when the screen enters composition. Opening
    // the screen while `Connected` starts on the account card, and any other state, `Expired`
    // included, starts on the login page. Later changes to `state` never reset the flag, so only
    // writes to `signingIn` switch between the two views.
    val signingIn = remember { mutableStateOf(state != RedditSession.State.Connected) }

    // Both branches use only the top inset from `pad`; the bottom and side insets are ignored.
    Page("Reddit") { pad ->
        if (signingIn.value) {
            Box(
                modifier = Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
                contentAlignment = Alignment.TopStart,
            ) {
                // `factory` runs once, when this view enters composition. Cookies, including
                // third-party ones for this `WebView`, are accepted before the login URL loads.
                // `onRelease` destroys the `WebView` when the branch leaves composition, for
                // example after `signingIn` turns false.
                AndroidView(
                    factory = { ctx ->
                        CookieManager.getInstance().setAcceptCookie(true)
                        val web = WebView(ctx)
                        web.settings.javaScriptEnabled = true
                        web.settings.domStorageEnabled = true
                        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
                        web.webViewClient = RedditConnectWebViewClient(scope, signingIn)
                        web.loadUrl(
                            "https://www.reddit.com/login/",
                        )
                        web
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.destroy() },
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(top = pad.calculateTopPadding() + 12.dp).padding(horizontal = Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(ContinuousShape(Metrics.webCardRadius))
                        .background(Palette.card)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (icon != null) {
                        // Local delegated properties cannot be smart-cast, so `!!` re-reads the
                        // value that was just checked for null.
                        RemoteImage(icon!!, Modifier.size(40.dp).clip(CircleShape))
                    } else {
                        IconView(Icon.brandReddit, 40.dp)
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // A null username falls back to the plain label "Reddit"; a username of
                        // "example" is shown as "u/example".
                        Text(
                            username?.let { "u/$it" } ?: "Reddit",
                            style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink),
                        )
                        // Only `Expired` gets the danger-coloured sign-in prompt. Every other
                        // state shows "Connected on this phone".
                        Text(
                            if (state == RedditSession.State.Expired) "Signed out on Reddit. Sign in again." else "Connected on this phone",
                            style = Type.sans(13.sp, color = if (state == RedditSession.State.Expired) Palette.danger else Palette.secondary),
                        )
                    }
                }
                if (state == RedditSession.State.Expired) {
                    // Setting the flag swaps this column for a fresh `WebView` on the login page.
                    OatButton("Sign in again", Icon.brandReddit, onClick = { signingIn.value = true })
                }
                // The session is disconnected first, then the toast is shown, then the screen is
                // popped from navigation.
                OatButton("Disconnect", Icon.x, destructive = true, onClick = {
                    RedditSession.disconnect()
                    Toasts.show("Reddit disconnected")
                    nav.back()
                })
            }
        }
    }
}
