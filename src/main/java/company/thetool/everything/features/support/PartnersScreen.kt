/*
 * Renders the partners screen, driven by a shared data state and a failure state that a loader
 * fills. The loader runs when the screen first composes with no data, on pull-to-refresh, on retry
 * and after each successful partner change. The body shows a failure view, a skeleton, or a
 * desktop or mobile table, chosen from that state and the screen width. Adding goes through a
 * company pick sheet and removing through a per-row action sheet, and both end in setPartner.
 * PartnerCell draws one table cell by column key, and Faces draws the overlapping avatar stack
 * used in the team column.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.rememberPinnedTableScroll
import kotlinx.coroutines.launch

/**
 * Partners — a sortable table of partner accounts.
 *
 * "Add a partner" picks an existing account; "Remove from partners" is per-row
 * in the ⋯ menu, next to links to the partner and account profiles.
 */

/** (column key, column label, default width dp). */
internal val partnerColumns: List<Pair<String, Pair<String, Int>>> = listOf(
    "name" to ("Partner" to 200),
    "team" to ("Team" to 130),
    "terms" to ("Terms" to 180),
    "intros" to ("Intros" to 80),
    "signups" to ("Signups" to 90),
    "accounts" to ("Accounts" to 90),
    "deals" to ("Deals" to 110),
    "revenue" to ("Revenue" to 120),
    "commission" to ("Commission" to 120),
)

/**
 * Holds search text, sort order, the add-sheet flag and the row whose menu is open as local state,
 * so each of these is reset when the screen leaves composition.
 */
@Composable
fun PartnersScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()

    // Kept as MutableState objects rather than only delegates so the same holders can be passed to
    // PartnersLoader, whose writes are read back through data and failure below.
    val dataState = remember { mutableStateOf<PartnersData?>(null) }
    val failureState = remember { mutableStateOf<String?>(null) }
    var data by dataState
    var failure by failureState
    var search by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(PartnerSort.Revenue) }
    var adding by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<PartnerRow?>(null) }

    val scroll = rememberPinnedTableScroll()

    // remember keeps one loader for the life of the screen, and each load() call invokes it on
    // those same two states.
    val load = remember { PartnersLoader(dataState, failureState) }
    // The Unit key runs this once on entry, and the null check skips the fetch when data is
    // already present.
    LaunchedEffect(Unit) { if (data == null) load() }

    // Every call here passes exactly one non-null id, a company id or a contact id, and on chooses
    // add or remove. On success it toasts and reloads; on any Exception it only warns and toasts,
    // so the table keeps its previous rows.
    fun setPartner(companyId: String?, contactId: String?, on: Boolean) {
        scope.launch {
            try {
                SupportService.setPartner(companyId, contactId, on)
                SupportToasts.success(if (on) "Added to partners" else "Removed from partners")
                load()
            } catch (e: Exception) {
                Haptic.warning()
                SupportToasts.show(if (on) "Failed to add partner" else "Failed to remove partner")
            }
        }
    }

    val add = PageBarAction(label = "Add a partner", icon = Icon.plus, onClick = { adding = true })

    Page(
        title = "Partners",
        actions = listOf(add),
    ) { padding ->
        PullRefresh(onRefresh = { load() }, padding = padding.calculateTopPadding()) {
            // Copying data into a local lets the else branch use it as non-null, because a
            // delegated var cannot be smart-cast.
            val d = data
            var searchActive by remember { mutableStateOf(false) }
            val retryScope = rememberCoroutineScope()
            Column(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
                when {
                    // The failure view appears only while there is no data at all. Retry clears
                    // failure first, so the next pass falls to the skeleton branch while the load
                    // runs.
                    d == null && failure != null -> LoadFailed({ failure = null; retryScope.launch { load() } }, padding)
                    d == null -> PartnersSkeletonHead()
                    else -> {
                        // A width of 600 dp or more selects the desktop table. For example, a 411
                        // dp phone gets the mobile layout and an 800 dp tablet gets the desktop
                        // one.
                        val cols = LocalConfiguration.current.screenWidthDp >= 600
                        if (cols) {
                            // The desktop head and body share one pinned scroll state, which keeps
                            // the header columns aligned with the rows as they scroll.
                            ActivePartnersDesktopHead(d, search, sort, scroll, onSearchChange = { search = it }, onSort = { sort = it })
                            ActivePartnersDesktopBody(d, sort, search, scroll, isLoading = false, onOpen = { nav.open("/partners/$it") },
                                onMore = { row -> menuFor = row }, onAdd = { adding = true }, padding = padding)
                        } else {
                            // Closing mobile search also clears the query, so no filter stays
                            // applied once the search field is hidden.
                            ActivePartnersMobileHead(d, search, sort, searchActive,
                                onSearch = { searchActive = it; if (!it) search = "" },
                                onSearchChange = { search = it },
                                onSort = { sort = it })
                            ActivePartnersMobileBody(d, sort, search, isLoading = false,
                                onOpen = { nav.open("/partners/$it") }, onMore = { row -> menuFor = row },
                                onAdd = { adding = true }, padding = padding)
                        }
                    }
                }
            }
        }
    }

    if (adding) {
        // A null pick, meaning nothing was chosen, changes nothing. New partners are always added
        // as companies here, with no contact id.
        SupportPickSheet(kind = SupportPickKind.Company, title = "Add a partner",
            onClose = { adding = false },
            onPick = { pick -> if (pick != null) setPartner(pick.id, null, true) })
    }

    // The action sheet is shown while menuFor is non-null, and every button clears it before
    // acting.
    menuFor?.let { partner ->
        StandardSheet(onDismiss = { menuFor = null }) {
            SheetHeader(title = partner.name, onClose = { menuFor = null })
            Column(Modifier.padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The partner id is used in the partner route and again in the company or person
                // route, depending on isCompany.
                OatButton(label = "Partner profile", icon = Icon.navPartners) { menuFor = null; nav.open("/partners/${partner.id}") }
                OatButton(
                    label = if (partner.isCompany) "Company profile" else "Person profile",
                    icon = if (partner.isCompany) Icon.navCompanies else Icon.users,
                ) { menuFor = null; nav.open(if (partner.isCompany) "/companies/${partner.id}" else "/people/${partner.id}") }
                OatButton(label = "Remove from partners", icon = Icon.trash, destructive = true) {
                    // A company partner is removed by its company id and a person by its contact
                    // id, with the other argument null.
                    val isCo = partner.isCompany; val pid = partner.id
                    menuFor = null
                    setPartner(if (isCo) pid else null, if (!isCo) pid else null, false)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** Overlapping operator avatars, `+N` overflow after four. */
@Composable
internal fun Faces(operators: List<PartnerPersonRef>, size: Dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // At most four avatars are drawn. Each one is shifted left by 5 dp times its index so they
        // overlap, for example the third (i = 2) sits at -10 dp. A ground-coloured border
        // separates each avatar from the one beneath it.
        operators.take(4).forEachIndexed { i, o ->
            Box(Modifier.offset(x = (-5 * i).dp).border(1.dp, Palette.ground, ContinuousShape(size * .3f))) {
                Avatar(name = o.name, url = o.imageUrl, size = size)
            }
        }
        // The overflow label counts only the avatars not drawn, for example six operators give
        // "+2".
        if (operators.size > 4) Text("+${operators.size - 4}", Modifier.padding(start = 0.dp), style = Type.sans(11.sp, color = Palette.secondary))
    }
}

/** Loading placeholder for the partners table. */
@Composable
private fun PartnersSkeletonHead() {
    // The pulse animation wraps the table skeleton shown while the first load is pending.
    SkeletonPulse { PartnersTableSkeleton() }
}

/** One cell of the partners desktop table. */
@Composable
internal fun PartnerCell(column: String, row: PartnerRow) {
    /** Count cell: dim "-" at zero. */
    @Composable
    fun count(count: Int) {
        // Any value that is not above zero, negatives included, shows a dimmed dash instead of a
        // number.
        Text(
            if (count > 0) "$count" else "-",
            style = Type.sans(13.sp, color = if (count > 0) Palette.ink.copy(alpha = .8f) else Palette.secondary),
        )
    }

    // Keys come from partnerColumns, and any other key falls to the faint placeholder. The money
    // columns show a dash only for exactly 0.0, so negative amounts are still formatted.
    when (column) {
        "name" -> Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(row.name, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A territory line appears only when one is present and non-empty, and it never wraps.
            row.territory?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1)
            }
        }
        "team" -> if (row.operators.isEmpty()) PinnedTableStyle.Faint()
        else Faces(row.operators, size = 22.dp)
        "intros" -> count(row.intros)
        "signups" -> count(row.signups)
        "accounts" -> count(row.accounts)
        "deals" -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            count(row.deals)
            // The won suffix appears only when above zero, for example deals 5 with dealsWon 2
            // reads "5 (2 won)".
            if (row.dealsWon > 0) Text("(${row.dealsWon} won)", style = Type.sans(12.sp, color = Adaptive.current(SupportColors.sage)))
        }
        "commission" -> Text(
            if (row.commission != 0.0) PartnerFormat.money(row.commission) else "-",
            style = Type.sans(13.sp, color = if (row.commission != 0.0) Adaptive.current(SupportColors.mauve) else Palette.secondary),
        )
        "revenue" -> Text(
            if (row.revenue != 0.0) PartnerFormat.money(row.revenue) else "-",
            style = Type.sans(13.sp, FontWeight.SemiBold, if (row.revenue != 0.0) Palette.ink else Palette.secondary),
        )
        "terms" -> if (row.termsSummary.isEmpty()) PinnedTableStyle.Faint()
        else Text(row.termsSummary, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = .75f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
        else -> PinnedTableStyle.Faint()
    }
}
