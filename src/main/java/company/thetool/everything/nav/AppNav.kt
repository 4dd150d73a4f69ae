package company.thetool.everything.nav

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination

import company.thetool.everything.ui.kit.Haptic

/**
 * The shell's slot router — graph, drawer, tab history.
 */
class AppNav internal constructor(internal val controller: NavHostController) {
    companion object {
        // Route prefixes: pushed pages and tab roots.
        internal const val PAGE = "page/"
        /**
         * No separator after TAB, so slot 2 becomes the route "tab2", the same string select pops
         * back to.
         */
        internal const val TAB = "tab"

        // The href rides inside the nav route, so encode it.
        internal fun encode(s: String) = Uri.encode(s)
        /**
         * Reverses encode for the "href" argument that currentHref reads back from a pushed entry.
         */
        internal fun decode(s: String) = Uri.decode(s)
    }

    /**
     * Pick callback (label, query, id) set by the shell. A plain field, not
     * snapshot state.
     */
    var pickHandler: ((label: String, query: String, id: String) -> Unit)? = null

    /**
     * Index into NavPill.hrefs.value; 0 is the root tab that goBack and canGoBack fall back to.
     */
    var slot by mutableIntStateOf(0)
        internal set

    /**
     * Previously-selected slots, most recent last. Drives [goBack]: undoing a
     * tab switch returns to where the user came from. A plain list, not
     * snapshot state.
     */
    private val tabHistory = mutableListOf<Int>()

    // Drawer open flag — hoisted so search / deep-link presentation can
    // dismiss it.
    var drawerOpen by mutableStateOf(false)

    /**
     * Global search overlay, presented here — same shape as the drawer —
     * rather than inside a tab.
     */
    var searchOpen by mutableStateOf(false)

    /**
     * The avatar account menu. State here, not local to the button, so anything
     * holding the nav can open or close it.
     */
    var accountOpen by mutableStateOf(false)

    /**
     * The notifications panel. Owned here, not by the button that opens it,
     * for the same reason [accountOpen] is.
     */
    var notificationsOpen by mutableStateOf(false)

    /**
     * Whether the drawer is peeking in from the left without being pinned open.
     */
    var drawerPeek by mutableStateOf(false)

    /**
     * The active page's create action, published by [PageCreate]. Null = the
     * active page has no create action.
     */
    var create by mutableStateOf<CreateAction?>(null)

    /**
     * Immersive fullscreen: whether the system bars should be hidden. Written
     * only by the [Immersive] effect.
     */
    var immersive by mutableStateOf(false)
        internal set

    /**
     * Query hrefs stashed by [open] for tab roots, handed to the destination
     * via [takeTabQuery]. Kept off the route string.
     */
    private val tabQueries = mutableMapOf<String, Href>()

    /** How many queries [open] has stashed; a tab that is already showing takes a new one when this changes. */
    var tabQueriesStashed by mutableIntStateOf(0)
        private set

    /** The query view [open] stashed for the tab at [path], if any. */
    fun takeTabQuery(path: String): Href? = tabQueries.remove(path)

    /** The current tab's href — root tab (slot) and what a click-opened card's parent is. */
    val tabHref: String
        get() {
            val slots = NavPill.hrefs.value
            // A slot outside the current hrefs list, including an empty list, reports "/home".
            return if (slot in slots.indices) slots[slot] else "/home"
        }

    /** The page a card click would replace — the active view: the pushed detail if one is open, else the tab root. */
    val currentHref: String
        get() {
            // No back stack entry yet, so the tab root is the active view.
            val entry = controller.currentBackStackEntry ?: return tabHref
            val route = entry.destination.route ?: ""
            if (route.startsWith(PAGE)) {
                // Only pushed pages carry the encoded href; a page entry without one falls through
                // to the tab root.
                entry.arguments?.getString("href")?.let { decode(it) }?.let { return it }
            }
            return tabHref
        }

    /**
     * Open a path: if it maps to a tab, select it back at its root (stashing
     * any query or fragment for [takeTabQuery]); otherwise push it as a page.
     * Closes search and the drawer first.
     */
    fun open(raw: String) {
        searchOpen = false
        if (drawerOpen) drawerOpen = false
        val next = Href.parse(raw)
        Haptic.light()
        // Tabs match on path alone; query and fragment are ignored here. A result of -1 means no
        // tab, so the href is pushed.
        val slotIdx = NavPill.hrefs.value.indexOf(next.path)
        when {
            // A bare tab path, such as one equal to a NavPill href with no query or fragment, only
            // returns that tab to its root.
            slotIdx >= 0 && next.query.isEmpty() && next.fragment == null -> select(slotIdx, popToRoot = true)

            slotIdx >= 0 -> {
                // Keyed by path, so a later open of the same tab overwrites it; takeTabQuery
                // removes it, so it is handed over at most once.
                tabQueries[next.path] = next
                tabQueriesStashed++
                select(slotIdx, popToRoot = true)
            }

            else -> push(next.toString())
        }
    }

    /**
     * Push [raw] as a page entry on top of the current view, so back returns
     * here.
     */
    fun push(raw: String) {
        searchOpen = false
        // Parse then re-serialise to normalise the href, then encode so its '/', '?' and '#' stay
        // inside the route argument.
        controller.navigate("$PAGE${encode(Href.parse(raw).toString())}")
    }

    /**
     * Navigate to an already-encoded route.
     */
    fun navigate(route: String) {
        controller.navigate(route)
    }

    /**
     * Replace the active pushed-page entry instead of stacking another one.
     * Only pops when the top entry is a pushed page; then pushes [raw].
     */
    fun replaceTop(raw: String) {
        // Only a pushed page is popped; a tab root on top stays, and the new page stacks above it.
        if (controller.currentBackStackEntry?.destination?.route?.startsWith(PAGE) == true) {
            controller.popBackStack()
        }
        push(raw)
    }

    /** Pop one real nav entry; when nothing pops, step back through the tab history. */
    fun back() {
        Haptic.light()
        // A tab root on top is never popped; back then moves through the tab history, as it does
        // when popBackStack returns false because nothing popped.
        if (controller.currentBackStackEntry?.destination?.route?.startsWith(TAB) == true || !controller.popBackStack()) goBack()
    }

    /**
     * Back across tabs: return to the slot the last recorded switch left, or
     * the root tab when none is recorded.
     */
    fun goBack() {
        Haptic.light()
        // An empty history falls back to slot 0.
        val prev = tabHistory.removeLastOrNull() ?: 0
        // Back to your own root IS back to the root — not a second copy of it
        // stacked against the bottom bar's and the crumb's root entries.
        select(if (prev == slot) 0 else prev, record = false)
    }

    /**
     * Whether back would do anything: a recorded tab switch to undo, or a
     * slot other than the root tab.
     */
    val canGoBack: Boolean
        get() = tabHistory.isNotEmpty() || slot != 0

    /** Whether the root tab is selected. */
    val isFirstTab: Boolean get() = slot == 0

    /** Whether this shell subtree is currently drawn inside a pushed nav entry. */
    val isPushed: Boolean
        @Composable get() = LocalIsPushed.current

    /**
     * Medium haptic on both open and close; closeDrawer uses a light one.
     */
    fun toggleDrawer() {
        Haptic.medium()
        drawerOpen = !drawerOpen
    }

    /** Close the drawer — centralises the medium/light haptic asymmetry of [toggleDrawer]. No-op when already closed. */
    fun closeDrawer() {
        if (!drawerOpen) return
        Haptic.light()
        drawerOpen = false
    }

    /** Close search and drop any pending pick, as back on the search sheet does. */
    fun closeSearch() {
        searchOpen = false
        pickHandler = null
    }

    fun openSearch() {
        Haptic.light()
        drawerOpen = false
        searchOpen = true
    }

    /** Open/close the avatar menu. */
    fun toggleAccountMenu() {
        Haptic.light()
        accountOpen = !accountOpen
    }

    /** Open the inbox, closing the account menu and the drawer. */
    fun showNotifications() {
        accountOpen = false
        drawerOpen = false
        notificationsOpen = true
    }

    /**
     * Close the drawer and push the agent page.
     */
    fun presentAgent(raw: String = "/agent") {
        drawerOpen = false
        push(raw)
    }

    /**
     * Switch tab (= the drawer's section switcher).
     *
     * [popToRoot] resets a tab to its fresh expansion instead of restoring its
     * saved state.
     *
     * [record] pushes the slot being left onto the back history; [goBack]
     * passes false so undoing a switch does not record a new one.
     */
    fun select(next: Int, popToRoot: Boolean = false, record: Boolean = true) {
        searchOpen = false
        // Re-selecting the open tab pops whatever is pushed above its root
        // instead of navigating.
        if (next == slot) {
            // inclusive = false keeps the tab root entry itself; only the pages above it are
            // removed.
            controller.popBackStack(TAB + next, inclusive = false)
            return
        }
        if (record && next != slot) {
            tabHistory.remove(next) // a fresh visit outranks a stale entry
            // Example: on slot 2 selecting 1 with history [1, 0] gives [0, 2], so goBack returns
            // to 2.
            tabHistory.add(slot)
        }
        // The tab left goes with its own place saved under its own route; popped with the start tab's popUpTo below, it
        // would be saved under the start tab and come back over it when that tab is restored.
        if (slot != 0) controller.popBackStack(TAB + slot, inclusive = true, saveState = !popToRoot)
        slot = next
        controller.navigate(TAB + next) {
            // Pop to the graph start so tab roots replace each other instead of piling up.
            popUpTo(controller.graph.findStartDestination().id) {
                // To your own root FORGETS the tab's place as well as leaving it.
                saveState = !popToRoot
            }
            // Avoids a second copy when this tab route is already on top.
            launchSingleTop = true
            // Restores what saveState kept for this tab; popToRoot turns off both, so the tab
            // opens fresh.
            restoreState = !popToRoot
        }
    }
}
