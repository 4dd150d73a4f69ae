/*
 * Turns an app link into a composable screen by matching its normalized path, or null when no
 * branch matches, and registers one navigation destination that hands a path to WebRoute. Sign-out
 * clears SettingsSession.
 */
package company.thetool.everything.features.settings

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/**
 * Routes for settings, tutorials and secrets. The settings tabs are one
 * screen switching on `?tab=`.
 */
object SettingsFeature : Feature() {
    override val id = "settings"

    override fun screen(href: Href): Screen? {
        // Trailing slashes are dropped so "/settings/" matches "/settings"; a path made only of
        // slashes becomes "/" instead of empty.
        val path = href.path.trimEnd('/').ifEmpty { "/" }
        // Branch order matters: the exact "/settings/signatures/new" must precede its prefix
        // branch, and "/tutorials/guides/" must precede "/tutorials/", or those paths would be
        // read as ids.
        return when {
            // A missing tab, or one SettingsTab.of rejects, falls to the elvis: "/settings" with
            // no query gets WebRoute, while "/settings?tab=bogus" gets null.
            path == "/settings" -> href.param("tab")?.let { SettingsTab.of(it) }
                ?.let { tab ->
                    Screen {
                        // `?anchor=` takes precedence over the fragment.
                        tab.Screen(href.param("anchor") ?: href.fragment)
                    }
                }
                // A bare `/settings` without any query still gets a screen.
                ?: if (href.query.isEmpty()) Screen { WebRoute("/settings") } else null

            path == "/settings/signatures/new" -> Screen {
                SignatureEditorScreen(
                    signatureId = null,
                    provider = href.param("provider") ?: "gmail",
                    accountId = href.param("accountId"),
                )
            }

            // The rest of the path, e.g. "abc" from "/settings/signatures/abc", is the signature
            // id; provider is fixed to "gmail" with no account.
            path.startsWith("/settings/signatures/") -> Screen {
                SignatureEditorScreen(
                    signatureId = path.removePrefix("/settings/signatures/"),
                    provider = "gmail",
                    accountId = null,
                )
            }

            path == "/tutorials" -> Screen { TutorialsScreen() }
            path.startsWith("/tutorials/guides/") -> Screen {
                TutorialGuideScreen(path.removePrefix("/tutorials/guides/"))
            }
            path.startsWith("/tutorials/") -> Screen {
                TutorialDetailScreen(path.removePrefix("/tutorials/"))
            }
            path == "/secrets" -> Screen { SecretsScreen() }
            else -> null
        }
    }

    override fun NavGraphBuilder.graph() {
        // A missing path argument renders WebRoute("/").
        composable(
            "settings/web/{path}",
            arguments = listOf(navArgument("path") { type = NavType.StringType }),
        ) { entry ->
            WebRoute("/" + (entry.arguments?.getString("path") ?: ""))
        }
    }

    override fun onSignedOut() = company.thetool.everything.features.settings.SettingsSession.clear()
}
