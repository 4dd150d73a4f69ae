package company.thetool.everything.features.finance

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.Page
import kotlinx.coroutines.launch

private const val TAB_KEY = "finance.tab"

private val typeLabels = mapOf(300 to "Proforma", 305 to "Invoice", 320 to "Invoice / Receipt", 330 to "Credit note", 400 to "Receipt")

/**
 * Finance: income, expenses and banking panels (banking only when [FinanceModel.bankVisible]).
 */
@Composable
fun FinanceScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val model = remember { FinanceModel() }
    // The last chosen tab is restored from preferences, falling back to "income" when nothing is
    // stored, since getString can return null.
    var tabId by remember { mutableStateOf(EverythingApp.prefs.getString(TAB_KEY, "income") ?: "income") }
    var searching by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // This runs once when the screen enters composition. Banking data loads only when the restored
    // tab is banking, and pull-to-refresh repeats the same two steps.
    LaunchedEffect(Unit) {
        model.load()
        if (tabId == "banking") model.loadBanking()
    }

    val options = buildList {
        add(PageBarSwitcher.Option("income", "Income"))
        add(PageBarSwitcher.Option("expenses", "Expenses"))
        // The banking tab is offered only while the model reports banking as visible.
        if (model.bankVisible) add(PageBarSwitcher.Option("banking", "Banking"))
    }
    // Each selection is saved for the next visit, and banking data is fetched when that tab is
    // picked.
    val switcher = PageBarSwitcher(
        options = options,
        selectedId = tabId,
        title = "Finance",
        onSelectOption = { id ->
            tabId = id
            EverythingApp.prefs.edit().putString(TAB_KEY, id).apply()
            if (id == "banking") scope.launch { model.loadBanking() }
        },
    )
    Page(
        title = "Finance",
        actions = listOf(
            PageBarAction("Search", Icon.search, active = searching) {
                searching = !searching
                // Closing search clears the query so the lists are not left filtered with no
                // search field showing.
                if (!searching) model.search = ""
            },
        ),
    ) { pad ->
        PullRefresh(
            onRefresh = {
                model.load()
                if (tabId == "banking") model.loadBanking()
            },
            topPadding = pad.calculateTopPadding(),
        ) {
        }
    }
}

@Composable
fun FinSectionLabel(text: String) {
    Text(
        text,
        style = Type.sans(
            size = 13.sp,
            weight = FontWeight.SemiBold,
            color = Palette.ink.copy(alpha = 0.6f),
        ),
        modifier = Modifier
            .padding(horizontal = Metrics.gutter)
            .padding(top = 10.dp),
    )
}
