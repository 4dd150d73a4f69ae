package company.thetool.everything.features.meetings

import android.content.Intent
import android.net.Uri
import company.thetool.everything.EverythingApp

/** Opens a join link with the right client where we can, web otherwise. For Zoom links the
 *  zoomus:// app scheme is tried first. */
object MtgJoin {

    /**
     * Only http, https and tel pass, compared case-insensitively; a URL with no scheme is
     * rejected.
     */
    fun isOpenable(url: String): Boolean =
        Uri.parse(url).scheme?.lowercase() in setOf("http", "https", "tel")

    fun open(url: String) {
        if (!isOpenable(url)) return
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase().orEmpty()

        // Subdomains such as us04web.zoom.us match as well.
        if (host.endsWith("zoom.us") || host.endsWith("zoomgov.com")) {
            val segs = uri.pathSegments
            // The conference number is the segment after the first "j" or "my", e.g. /j/123456
            // gives 123456; with nothing after it, no app link is tried.
            val i = segs.indexOfFirst { it == "j" || it == "my" }
            val confno = if (i >= 0) segs.getOrNull(i + 1) else null
            if (confno != null) {
                var deep = "zoomus://zoom.us/join?confno=$confno"
                // Only pwd is carried into the app link; other query parameters are dropped.
                uri.getQueryParameter("pwd")?.let { deep += "&pwd=$it" }
                if (launch(Uri.parse(deep))) return   // no Zoom app: fall through to the web
            }
        }
        launch(uri)
    }

    /** True if the activity was started without an error. */
    fun launch(uri: Uri): Boolean =
        runCatching {
            // NEW_TASK is needed when starting from an application context; any exception thrown
            // here becomes false.
            EverythingApp.context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
}
