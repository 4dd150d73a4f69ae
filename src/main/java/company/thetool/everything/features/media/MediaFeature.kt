/*
 * Turns an Href's path parts into media screens, registers a web route whose path argument
 * defaults to "/videos", and stops MediaEngine when the user signs out.
 */
package company.thetool.everything.features.media

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import company.thetool.everything.features.meetings.MeetingRecordingScreen
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object MediaFeature : Feature() {
    override val id = "media"

    override fun screen(href: Href): Screen? {
        val parts = href.parts
        return when {
            parts == listOf("videos") -> Screen(content = { MediaEntryScreen() })
            // Exactly two parts are needed, so ["videos", "abc"] opens
            // MeetingRecordingScreen("abc"), while ["videos"] alone was already matched above and
            // longer lists return null.
            parts.size == 2 && parts[0] == "videos" -> Screen(content = { MeetingRecordingScreen(parts[1]) })
            parts.size == 2 && parts[0] == "screenshots" -> Screen(content = { ScreenshotScreen(parts[1]) })
            else -> null
        }
    }

    override fun NavGraphBuilder.graph() {
        composable(
            "media/web?path={path}",
            arguments = listOf(navArgument("path") {
                type = NavType.StringType
                // Used when "media/web" is navigated to without a path query.
                defaultValue = "/videos"
            })
        ) {
            MediaWebEntryScreen()
        }
    }

    override fun onSignedOut() {
        MediaEngine.stop()
    }
}
