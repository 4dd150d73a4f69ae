package company.thetool.everything.features.settings

import android.net.Uri
import company.thetool.everything.nav.AppNav

/**
 * Opens a settings web page, or starts native OAuth instead when the path
 * names a supported provider.
 */
internal object SettingsWeb {
    fun open(nav: AppNav, path: String) {
        // A provider match returns early, so no web page is pushed.
        NativeOAuthProvider.of(path)?.let {
            NativeOAuth.connect(it)
            return
        }
        // Encoding turns slashes into %2F, so the path fills the single {path} argument of ROUTE.
        nav.navigate("settings/web/${Uri.encode(path.removePrefix("/"))}")
    }

    const val ROUTE = "settings/web/{path}"
}
