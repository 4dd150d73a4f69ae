package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * Loads the overview inbox card's next page (page + 1; the card starts at -1) of /api/inbox/feed for the chosen
 * [view] channel (all channels without one); the email view adds its [emailFilter] and [mailScope]. The page's
 * conversations are appended to [items]; a short or failed page ends [hasMore]. Nothing starts while a load runs or
 * when no page is left.
 */
internal fun overviewInboxCardLoadMore(
    scope: CoroutineScope,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageSize: Int,
    page: MutableIntState,
    view: MutableState<String>? = null,
    emailFilter: MutableState<String>? = null,
    mailScope: MutableState<String>? = null,
    items: MutableState<List<J>>,
) {
    if (!hasMore.value || loadingMore.value) return
    loadingMore.value = true
    scope.launch {
        try {
            val next = page.intValue + 1
            fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
            var path = "/api/inbox/feed?page=$next&limit=$pageSize"
            if (next > 0) path += "&skip_count=1"
            val channel = view?.value.orEmpty()
            if (channel.isNotEmpty() && channel != "all") path += "&channel=${enc(channel)}"
            if (channel == "email") path += "&filter=${enc(emailFilter?.value.orEmpty())}&scope=${enc(mailScope?.value.orEmpty())}"
            val rows = InsightService.json(path)["conversations"].array
            items.value = items.value + rows
            page.intValue = next
            hasMore.value = rows.size >= pageSize
        } catch (e: Exception) {
            hasMore.value = false
        } finally {
            loadingMore.value = false
        }
    }
}

/** The channels the inbox card can show: every channel, or one. */
private val inboxViews = listOf("all" to "All", "email" to "Email", "linkedin" to "LinkedIn", "whatsapp" to "WhatsApp", "sms" to "SMS")

/** The email view's threads (the unread ones, or all) and mailbox part (the whole inbox, or the people on record). */
private val emailFilters = listOf(Triple("unread", "Unread", Icon.mail), Triple("all", "All mail", Icon.inbox))
private val mailScopes = listOf(Triple("all", "Whole inbox", Icon.inbox), Triple("records", "People on record", Icon.users))

/** The overview's inbox card: the newest conversations, of every channel or the one chosen; a tap opens one. */
@Composable
internal fun OverviewInboxCard(nav: AppNav) {
    val scope = rememberCoroutineScope()
    val hasMore = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(-1) }
    val items = remember { mutableStateOf<List<J>>(emptyList()) }
    val view = remember { mutableStateOf("all") }
    val emailFilter = remember { mutableStateOf("unread") }
    val mailScope = remember { mutableStateOf("all") }
    val listState = rememberScrollState()
    val open = remember(nav) { OverviewInboxCardOpenAction(nav) }
    // Scrolled near its end, the list loads its next page.
    LaunchedEffect(listState) { overviewInboxCardLoadOnScroll(listState, scope, hasMore, loadingMore, 7, page, view, emailFilter, mailScope, items) }
    // A new view, filter or scope starts the list again from its first page, once any running load has ended.
    LaunchedEffect(view.value, emailFilter.value, mailScope.value) {
        snapshotFlow { loadingMore.value }.first { !it }
        items.value = emptyList(); page.intValue = -1; hasMore.value = true
        overviewInboxCardLoadMore(scope, hasMore, loadingMore, 7, page, view, emailFilter, mailScope, items)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Inbox", modifier = Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
        if (view.value == "email") {
            GlassMenu(label = { OverviewInboxCardEmailFilterMenu(emailFilters, emailFilter)() }) {
                emailFilters.forEach { (key, label) -> item(label, checked = key == emailFilter.value) { emailFilter.value = key } }
            }
            GlassMenu(label = { OverviewInboxCardMailScopeMenu(mailScopes, mailScope)() }) {
                mailScopes.forEach { (key, label) -> item(label, checked = key == mailScope.value) { mailScope.value = key } }
            }
        }
        GlassMenu(label = { OverviewInboxCardViewMenu(inboxViews, view)() }) {
            inboxViews.forEach { (key, label) -> item(label, checked = key == view.value) { view.value = key } }
        }
    }
    if (items.value.isEmpty()) {
        Text(if (loadingMore.value) "Loading…" else "Nothing here yet.", style = Type.sans(13.sp, color = Palette.secondary))
    } else OverviewScrollArea(listState) {
        items.value.forEach { c ->
            val who = c["contact_name"].text ?: c["name"].text ?: c["title"].text ?: c["subject"].text ?: "Conversation"
            OverviewRowButton(onClick = { open(c["id"].text?.let { "/inbox/$it" } ?: "/inbox") }) {
                OverviewRowContent(who, c["preview"].text ?: c["snippet"].text ?: c["last_message"]["text"].str, c["channel"].str)
            }
        }
    }
}
