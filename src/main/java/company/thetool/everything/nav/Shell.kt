package company.thetool.everything.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import company.thetool.everything.data.WorkspaceBus
import company.thetool.everything.push.PushRouting
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.ToastHost
import kotlinx.coroutines.delay

/** Root of the app: the navigation host, the tab bar and the floating
 *  overlays (drawer, search, notifications sheet). */
@Composable
fun MainShell() {
    val controller = rememberNavController()
    val nav = remember(controller) { AppNav(controller) }

    // Home-bar clearance. The IME is tracked separately to drop the tab bar.
    val density = LocalDensity.current
    val navBarGapPx = WindowInsets.navigationBars.getBottom(density)
    val navBarBottom = with(density) { navBarGapPx.toDp() }
    val imeVisible = WindowInsets.isImeVisible
    // The tab bar hides while the keyboard is up as well as on immersive screens.
    val showNav = !nav.immersive && !imeVisible

    // Content must clear the tab bar's reserve plus the home-bar clearance;
    // immersive screens only clear the home bar.
    val shellBottom = if (nav.immersive) navBarBottom else TabBarMetrics.reserve + navBarBottom
    val shellInsets = ShellInsets(shellBottom)

    // Start the data bus and every module once, then poll notifications.
    LaunchedEffect(Unit) {
        // The bus starts before any module's onSignedIn runs.
        WorkspaceBus.start()
        Features.all.forEach { it.onSignedIn() }
        NotificationsStore.refresh()
        // One refresh runs at start and then one every 90 seconds; delay is cancellable, so the
        // loop ends when MainShell leaves composition.
        while (true) {
            delay(90_000) // refresh notifications every 90 seconds
            NotificationsStore.refresh()
        }
    }

    // A notification tap (or deep link) posts its destination; the shell takes it once and opens it.
    LaunchedEffect(nav) {
        PushRouting.pending.collect { if (it != null) PushRouting.take()?.let(nav::open) }
    }

    CompositionLocalProvider(LocalNav provides nav, LocalShellInsets provides shellInsets) {
        Box(Modifier.fillMaxSize().background(Palette.ground), contentAlignment = Alignment.TopStart) {
            NavHost(
                navController = controller,
                startDestination = "tab0",
                enterTransition = { tabEnter(initialState, targetState) },
                exitTransition = { tabExit(initialState, targetState) },
                popEnterTransition = { popEnter(initialState, targetState) },
                popExitTransition = { popExit(initialState, targetState) },
            ) {
                // One destination per tab; pushed pages are "page/{href}" routes.
                for (i in 0 until 3) {
                    composable("tab$i", content = shellTabRootContent(i))
                }
                composable(
                    "page/{href}",
                    arguments = listOf(navArgument("href") { type = NavType.StringType }),
                ) { entry -> Route(Href.decode(entry.arguments?.getString("href"))) }
                // Each module that contributes screens mounts its own graph.
                Features.all.forEach { it.graph(this) }
            }

            // The tab bar slides by its own full height, so it leaves the screen completely.
            AnimatedVisibility(
                visible = showNav,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(Motion.snappy()) { it } +
                    fadeIn(Motion.smooth()),
                exit = slideOutVertically(Motion.snappy()) { it } +
                    fadeOut(Motion.smooth()),
            ) { NavChrome() }

            // The backdrop comes first so the search sheet draws above it; a tap on it closes
            // search.
            AnimatedVisibility(
                visible = nav.searchOpen,
                enter = fadeIn(Motion.smooth()),
                exit = fadeOut(Motion.smooth()),
            ) { Backdrop(onClick = nav::closeSearch) }
            AnimatedVisibility(
                visible = nav.searchOpen,
                enter = scaleIn(
                    Motion.snappy(), initialScale = 0.96f,
                ) + fadeIn(Motion.smooth()),
                exit = scaleOut(
                    Motion.snappy(), targetScale = 0.96f,
                ) + fadeOut(Motion.smooth()),
            ) { SearchSheet(nav) }
            // The drawer and the notifications sheet come after search, so they stack above it;
            // toasts come last and sit above all of them.
            if (nav.drawerOpen) SidebarDrawer(onDismiss = { nav.drawerOpen = false })
            if (nav.notificationsOpen) {
                NotificationsSheet(onDismiss = { nav.notificationsOpen = false })
            }
            ToastHost(Modifier.align(Alignment.TopCenter))
        }
    }
}

/** A tab's own NavHost destination. Shows the slot's current href and lets
 *  back go up inside the tab while it is the active slot. */
@Composable
internal fun TabRoot(slot: Int) {
    val nav = LocalNav.current
    val hrefs by NavPill.hrefs.collectAsState()
    // Back is handled here only for the active slot with history; otherwise it falls through to
    // the NavHost or the activity, so a tab being animated out cannot take the press.
    BackHandler(enabled = nav.slot == slot && nav.canGoBack) { nav.goBack() }
    // A slot with no stored href, such as one past the end of the list, shows "/home".
    Route(hrefs.getOrElse(slot) { "/home" }, fromTab = true)
}

@Composable
private fun Route(href: String, fromTab: Boolean = false) {
    val nav = LocalNav.current
    val parsed = remember(href) { Href.parse(href) }
    // Only tab roots consult the tab query: taken once per href, and again each time open() stashes
    // another, so a link into the tab that is already showing applies its query too. Each one taken
    // opens the screen afresh, as a link from another tab does, so the same link opened again applies
    // its query again.
    val taken = remember(href) { mutableStateOf<Href?>(null) }
    val openings = remember(href) { mutableIntStateOf(0) }
    if (fromTab) remember(href, nav.tabQueriesStashed) { nav.takeTabQuery(parsed.path)?.let { taken.value = it; openings.intValue++ } }
    val tabIntent = taken.value
    // A non-null tab intent replaces the parsed href when the screen is chosen; the screen is
    // keyed on both.
    val screen = remember(tabIntent, href) { Features.screen(tabIntent ?: parsed) }
    if (screen == null) {
        // Catch-all: anything without a native screen goes to the web page.
        WebPage(href)
    } else {
        // Immersive screens release the tab bar while they are shown.
        if (screen.immersive) Immersive()
        key(openings.intValue) { screen.content() }
    }
}

// Pushed pages slide horizontally; tab switches only cross-fade.

/** Whether this destination is a pushed full-screen page rather than a tab. */
private fun NavBackStackEntry.isPage(): Boolean = destination.route?.startsWith("page/") == true

private fun tabEnter(from: NavBackStackEntry, to: NavBackStackEntry): EnterTransition =
    if (to.isPage()) slideInHorizontally(tween(320)) { it } + fadeIn(tween(200))
    else fadeIn(tween(220))

/**
 * On a push the old screen moves a quarter of its width left, e.g. 100px on a 400px-wide screen.
 */
private fun tabExit(from: NavBackStackEntry, to: NavBackStackEntry): ExitTransition =
    if (to.isPage()) slideOutHorizontally(tween(320)) { -it / 4 } + fadeOut(tween(320))
    else fadeOut(tween(180))

// Back: the page being left slides out to the trailing edge while the page beneath it
// returns from a quarter-width offset on the far side.
private fun popEnter(from: NavBackStackEntry, to: NavBackStackEntry): EnterTransition =
    if (from.isPage()) slideInHorizontally(tween(320)) { -it / 4 } + fadeIn(tween(320))
    else fadeIn(tween(220))

/**
 * On back the leaving page slides its full width out to the right.
 */
private fun popExit(from: NavBackStackEntry, to: NavBackStackEntry): ExitTransition =
    if (from.isPage()) slideOutHorizontally(tween(320)) { it } + fadeOut(tween(240))
    else fadeOut(tween(180))
