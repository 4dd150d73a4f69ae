/*
 * Draws the social page: a saveable tab id picks one of five sections (feed, posts, reddit,
 * sequences, performance), and each section gets the same tabs row as a header it places itself.
 * Each section creates its model and sheet states with remember inside its own branch. Leaving a
 * tab therefore drops them, and returning builds them again. Rows open bottom sheets by setting a
 * nullable or boolean state that the section draws after its list. The Reddit filters, reply and
 * new-sequence sheets do their work in their own coroutine scope. The composer and own-post
 * actions use the app session's scope instead.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import android.net.Uri
import androidx.compose.ui.text.input.ImeAction
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.PanelPlacement
import company.thetool.everything.ui.kit.PanelRow
import company.thetool.everything.ui.kit.semanticsLabel
import org.json.JSONObject
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.mutableIntStateOf
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.arr
import company.thetool.everything.data.double_
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.inbox.InboxFormat
import company.thetool.everything.features.inbox.InboxRowsSkeleton
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * The social page (`/social`, `?tab=` picks the section: `feed`, `reddit`, `sequences`; `?platform=linkedin|x`
 * narrows the feed): posts of the people and companies followed, searchable, with a like straight from the
 * phone, a post's comments (posting one, replying on X) and a link out to the network; the followed
 * subreddits' threads, replied to from the phone; the LinkedIn engagement sequences.
 */
@Composable
fun SocialScreen(href: Href) {
    // The ?tab= value is read only at first composition and kept across recreation; a value not
    // among the SocialTabs ids, e.g. ?tab=foo, starts on "feed".
    var tab by rememberSaveable { mutableStateOf(href.param("tab")?.takeIf { it in SocialTabs.map { t -> t.first } } ?: "feed") }
    // One header lambda for every section, so the tabs row is drawn wherever each section puts it;
    // feed and posts make it their first list item, so it scrolls away with the list.
    val header: @Composable () -> Unit = { SocialTabsRow(tab) { tab = it } }
    // Only Page's top padding is applied; the sections' lists leave 120dp at the bottom through
    // their own content padding.
    Page(title = "Social") { pad ->
        Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
            // Each branch owns its remembered state, so switching tabs discards the old section's
            // model and a return reloads from scratch; any unmatched id lands on the feed.
            when (tab) {
                "reddit" -> SocialRedditSection(header)
                "sequences" -> SocialSequencesSection(header)
                "performance" -> SocialPerformanceSection(header)
                "posts" -> SocialPostsSection(header)
                else -> SocialFeedSection(href, header)
            }
        }
    }
}

/**
 * Pairs of tab id and title; the id is what the tab state holds and what ?tab= must match, and
 * list order is chip order.
 */
private val SocialTabs = listOf("feed" to "Feed", "posts" to "Posts", "reddit" to "Reddit", "sequences" to "Sequences", "performance" to "Performance")

@Composable
private fun SocialTabsRow(selected: String, onSelect: (String) -> Unit) {
    // Horizontal scroll lets all five chips fit on a narrow screen instead of being squeezed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SocialTabs.forEach { (id, title) ->
            val on = id == selected
            // The selected chip swaps ink and ground colours; tapping only reports the id, and the
            // caller's setter changes the tab.
            Text(title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink),
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.ink else Palette.hairline)
                    .tap { onSelect(id) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

@Composable
private fun ColumnScope.SocialFeedSection(href: Href, header: @Composable () -> Unit) {
    // Not keyed, so the feed model lives as long as this section stays composed.
    val model = remember { SocialFeedModel() }
    // The post whose comments sheet is open; null means no sheet.
    val thread = remember { mutableStateOf<SocialPost?>(null) }
    // Runs once per entry; the platform is set before the first load, so /social?platform=x loads
    // an already narrowed feed.
    LaunchedEffect(Unit) {
        href.param("platform")?.let { model.platform = it }
        model.load()
    }
    // A pull forces a reload; weight(1f) lets the list fill the height left under the page's top
    // padding.
    PullRefresh(onRefresh = { model.load(force = true) }, modifier = Modifier.weight(1f)) {
        // Read during composition, so every recomposition (a new query, a filter, a reload) lists
        // the current visible posts.
        val posts = model.getVisible()
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header item holds the tabs row and the search pill; typing writes straight into
            // model.query.
            item("header") {
                SocialFeedListHeader {
                    Column {
                        header()
                        Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().height(40.dp).searchPill().padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            IconView(Icon.search, 15.dp, tint = Palette.secondary)
                            PlainField(model.query, { model.query = it }, placeholder = "Search posts", modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
            item("filters") { SocialFilterBarItem(model) }
            // Not loaded yet: a skeleton stands in for the rows.
            if (!model.loaded) item("loading") { InboxRowsSkeleton() }
            if (model.failed != null) item("failed") { SocialFailedItem(model) }
            // The empty message needs all three: loaded, no visible posts and no failure, so it
            // never shows during loading or next to an error.
            if (model.loaded && posts.isEmpty() && model.failed == null) item("empty") {
                Text("No posts yet", Modifier.fillMaxWidth().padding(32.dp), style = Type.sans(14.sp, color = Palette.secondary))
            }
            // Keys join platform and id, so the same id on LinkedIn and X stays two keys, e.g.
            // "x123" and "linkedin123". The row gets the thread state, and a non-null value there
            // opens the comments sheet drawn after the list.
            items(posts.size, key = SocialFeedItemKey({ (it as SocialPost).platform + it.id }, posts),
                contentType = SocialFeedContentType(SocialFeedNullContentType, posts)) { i -> SocialFeedItem(posts, model, thread)(this, i) }
            // Who posted: picking a person or company narrows the feed to them.
            if (model.loaded) item("sidebar") { SocialSidebarItem(model) }
        }
    }
    // Drawn outside PullRefresh so it overlays the list; both dismiss and the content's close
    // callback clear thread, and "comments" is the tab it opens on.
    thread.value?.let { p ->
        StandardSheet(onDismiss = { thread.value = null }) { SocialThreadContent(p, model, "comments") { thread.value = null } }
    }
}

@Composable
private fun ColumnScope.SocialRedditSection(header: @Composable () -> Unit) {
    // Reddit state is remembered per entry to this tab, like the feed model.
    val model = remember { SocialRedditModel() }
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    // Open flag of the filters sheet, set from the search header row.
    val filtersOpen = remember { mutableStateOf(false) }
    // The post being replied to; non-null opens the reply sheet.
    val replying = remember { mutableStateOf<RedditListingPost?>(null) }
    // Keyed on the model only, so connection is checked once per entry. Tracked subreddits are
    // loaded first, then the loader runs in this effect's coroutine.
    LaunchedEffect(model) { if (RedditPhone.isConnected) { model.loadTracked(); SocialRedditModelLoader(model)(this) } }
    PullRefresh(onRefresh = { loadSubreddits(model) }, modifier = Modifier.weight(1f)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item("header") { with(SocialRedditHeaderItem(header)) { invoke() } }
            // Without a Reddit connection the list holds just the header and a connect prompt.
            if (!RedditPhone.isConnected) item("connect") { with(ConnectRedditItem(nav)) { invoke() } }
            else {
                item("search") { SocialRedditHeader(model, scope, filtersOpen) }
                // Waiting for trackedLoaded keeps the follow prompt from flashing before the
                // tracked list arrives.
                if (model.trackedLoaded && model.tracked.isEmpty()) item("follow") { with(FollowSubredditsItem(nav)) { invoke() } }
                // An error shows as a row above the posts; posts already loaded stay listed below
                // it.
                model.error?.let { msg -> item("failed") { Text(msg, Modifier.fillMaxWidth().padding(32.dp), style = Type.sans(14.sp, color = Palette.secondary)) } }
                // Paging: composing the last row while a next cursor exists starts an append. The
                // effect is keyed on the cursor, so each cursor fires once, and loadingMore skips
                // a load already running. E.g. cursor A loads a page, the new last row sees cursor
                // B and fires again, and a null cursor stops it.
                items(model.posts.size, key = { model.posts[it].id }) { i ->
                    // The last row asks for the next page while there is one.
                    if (i == model.posts.size - 1 && model.after != null) LaunchedEffect(model.after) { if (!model.loadingMore) model.load(append = true) }
                    SocialRedditPostItem(model.posts, model, replying)(this, i)
                }
            }
        }
    }
    // Closing the reply sheet, by dismiss or by its own close, clears replying.
    replying.value?.let { post -> StandardSheet(onDismiss = { replying.value = null }) { RedditReplySheet(post) { replying.value = null } } }
    if (filtersOpen.value) StandardSheet(onDismiss = { filtersOpen.value = false }) { RedditFiltersSheet(model) { filtersOpen.value = false } }
}

/**
 * The Reddit filters: the browse sort, which followed subreddits feed the list (each with a menu to
 * unfollow it), and following another one found by name.
 */
@Composable
private fun RedditFiltersSheet(model: SocialRedditModel, close: () -> Unit) {
    // The sheet's own scope: leaving the sheet cancels the reloads and searches it started.
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // Subreddits returned by the last name search.
    val found = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Handed to the follow action along with the model.
    val pending = remember { mutableStateOf(false) }
    // Open flag of the search results panel, set after each search.
    val results = remember { mutableStateOf(false) }
    // Sort and selection changes reload right away through the model's refresher.
    fun reload() { scope.launch(block = SocialRedditModelRefresher(model)) }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SheetHeader("Reddit filters", close)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a sort sets model.sort before reloading, so the reload uses the new sort.
            listOf("hot" to "Hot", "new" to "New", "top" to "Top", "rising" to "Rising").forEach { (id, title) ->
                val on = model.sort == id
                Text(title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink),
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.ink else Palette.hairline)
                        .tap { model.sort = id; reload() }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        // One row per tracked subreddit; an entry without a name string is skipped.
        model.tracked.forEach { sub ->
            val name = sub.str("name") ?: return@forEach
            // Keyed on the subreddit object, so the menu flag resets when a different subreddit
            // lands at this position.
            val menu = remember(sub) { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val picked = name in model.selected
                // Toggles the name in model.selected and reloads, e.g. selected a and b, tapping b
                // leaves just a; the bold weight marks selected names.
                Text("r/$name", Modifier.weight(1f).tap { model.selected = if (picked) model.selected - name else model.selected + name; reload() },
                    style = Type.sans(14.sp, if (picked) FontWeight.SemiBold else FontWeight.Normal, Palette.ink))
                Box {
                    // The icon carries a spoken label, since it has no text of its own.
                    IconView(Icon.more, 16.dp, tint = Palette.secondary, modifier = Modifier.tap { menu.value = true }.semanticsLabel("More for r/$name"))
                    AnchoredPanel(menu.value, { menu.value = false }) { with(SocialRedditUnfollowRow(menu, scope, model, sub)) { invoke() } }
                }
            }
        }
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The search runs only on the keyboard's search action, not on each keystroke.
            PlainField(query.value, { query.value = it }, placeholder = "Follow a subreddit", modifier = Modifier.fillMaxWidth(),
                imeAction = ImeAction.Search, onImeAction = {
                    scope.launch {
                        // The query is trimmed and URL-encoded and at most 8 results are asked
                        // for; a failed fetch or a result that is not a JSONObject becomes null.
                        val json = RedditPhone.fetchJson("https://www.reddit.com/subreddits/search.json?q=${Uri.encode(query.value.trim())}&limit=8&raw_json=1")
                            .getOrNull() as? JSONObject
                        val children = json?.optJSONObject("data")?.optJSONArray("children")
                        // Reads data.children[i].data; with no children the list is empty, and a
                        // child without a data object is dropped, e.g. 3 children with one missing
                        // data give 2 results.
                        found.value = (0 until (children?.length() ?: 0)).mapNotNull { children?.optJSONObject(it)?.optJSONObject("data") }
                        // Opens the panel even when the fetch failed or matched nothing, so both
                        // cases show "No subreddits found".
                        results.value = true
                    }
                })
            // Dismissing only closes the panel; found keeps the last results until the next
            // search.
            AnchoredPanel(results.value, { results.value = false }, placement = PanelPlacement.Below) {
                if (found.value.isEmpty()) Text("No subreddits found", Modifier.padding(14.dp), style = Type.sans(13.sp, color = Palette.secondary))
                // Each result row runs SocialRedditFollowFromSearch, which passes these states
                // straight to followFromSearchMenu, with results as the menu flag.
                found.value.forEach { obj ->
                    PanelRow("r/${obj.optString("display_name")}", Icon.plus) { SocialRedditFollowFromSearch(scope, results, pending, model, obj)() }
                }
            }
        }
    }
}

/** A reply to a Reddit post, written here and posted as the person through [postRedditReply]. */
@Composable
private fun RedditReplySheet(post: RedditListingPost, close: () -> Unit) {
    // The sheet's scope: dismissing the sheet cancels a reply still being posted.
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    // True while a reply is posting; it blocks the button and changes its label.
    val sending = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SheetHeader("Reply on Reddit", close)
        Text(post.title, Modifier.padding(horizontal = 16.dp), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink), maxLines = 2, overflow = TextOverflow.Ellipsis)
        PlainField(text.value, { text.value = it }, placeholder = "Write a reply...", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 96.dp))
        // Posting needs non-blank text and no post in flight; otherwise the button is greyed and
        // taps do nothing.
        val ready = text.value.isNotBlank() && !sending.value
        // sending is set before the launch; postRedditReply gets close, the text and sending to
        // finish or reset the sheet.
        Text(if (sending.value) "Posting..." else "Post reply",
            Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(if (ready) Palette.ink else Palette.hairline)
                .tap { if (ready) { sending.value = true; scope.launch { postRedditReply(post, close, text, sending) } } }.padding(vertical = 12.dp),
            style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.ground else Palette.secondary), textAlign = TextAlign.Center)
    }
}

@Composable
private fun ColumnScope.SocialSequencesSection(header: @Composable () -> Unit) {
    // The engagement sequence rows, replaced whole by each load and status change.
    val rows = remember { mutableStateOf(emptyList<JsonObject>()) }
    // Set after the first load returns, whether or not it failed, so the empty state waits for
    // that attempt.
    val loaded = remember { mutableStateOf(false) }
    // Open flag of the new-sequence sheet, set from the empty state.
    val creating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    // Loads once per entry to the tab, then marks the load done.
    LaunchedEffect(Unit) { rows.loadSocialSequences(); loaded.value = true }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 120.dp)) {
        item("header") { SequenceHeaderItem(header)(this) }
        if (loaded.value && rows.value.isEmpty()) item("empty") { SequencesEmptyState(creating)(this) }
        // Rows are keyed by id, falling back to the index for a row without one; the row gets rows
        // to change statuses in place.
        items(rows.value.size, key = { rows.value[it].str("id") ?: it }) { i -> SequenceItemContent(rows.value, i, scope, nav, rows) }
    }
    if (creating.value) StandardSheet(onDismiss = { creating.value = false }) {
        // After creation the sheet closes and the editor for the new id opens, e.g. id 42 goes to
        // /sequences/42/edit.
        NewEngagementSequence(close = { creating.value = false }) { id -> creating.value = false; nav.push("/sequences/$id/edit") }
    }
}

/**
 * The person's own posts ([SocialComposerModel]): a new one written for LinkedIn and/or X, saved as a
 * draft or posted now; the list by status, each posted now, edited or deleted through the first
 * commit's [PostNowAction], [EditAction] and [DeleteAction].
 */
@Composable
private fun ColumnScope.SocialPostsSection(header: @Composable () -> Unit) {
    // The composer model holds the draft text, platform toggles, filter and list.
    val model = remember { SocialComposerModel() }
    // Save draft and Post now go on in the app's scope once the tab is left (its toast is app-wide too).
    val scope = AppSession.scope
    // Reloads on entry and whenever the SocialPostsSent counter changes.
    LaunchedEffect(model, SocialPostsSent.intValue) { model.load() }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item("header") { header() }
        item("compose") {
            Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PlainField(model.content, { model.content = it }, placeholder = "Write a post...", modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PostsChip("LinkedIn", model.toLinkedIn) { model.toLinkedIn = !model.toLinkedIn }
                    PostsChip("X", model.toX) { model.toX = !model.toX }
                    // Characters left; a negative count, e.g. -5, turns red, but neither button
                    // checks it here.
                    Text("${model.remaining}", Modifier.weight(1f), style = Type.sans(12.sp, color = if (model.remaining < 0) Palette.danger else Palette.secondary),
                        textAlign = TextAlign.End)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Both buttons check model.saving, so a second tap during a save does nothing;
                    // only Post now's label changes.
                    Text("Save draft", Modifier.tap { if (!model.saving) scope.launch { model.save("draft") } }, style = Type.sans(14.sp, FontWeight.Medium, Palette.accent))
                    Text(if (model.saving) "Posting..." else "Post now", Modifier.tap { if (!model.saving) scope.launch { model.publishNow() } },
                        style = Type.sans(14.sp, FontWeight.SemiBold, Palette.accent))
                }
            }
        }
        item("filters") {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every chip but All shows its count, e.g. "Drafts 3"; tapping sets model.filter,
                // which decides model.visible.
                listOf("all" to "All", "draft" to "Drafts", "scheduled" to "Scheduled", "published" to "Published").forEach { (id, title) ->
                    PostsChip(if (id == "all") title else "$title ${model.count(id)}", model.filter == id) { model.filter = id }
                }
            }
        }
        // Shown only after loading, so an unloaded list shows no message.
        if (model.loaded && model.visible.isEmpty()) item("empty") {
            Text("No posts yet", Modifier.fillMaxWidth().padding(32.dp), style = Type.sans(14.sp, color = Palette.secondary), textAlign = TextAlign.Center)
        }
        items(model.visible.size, key = { model.visible[it].id }) { i -> OwnPostRow(model, model.visible[i]) }
    }
}

/**
 * The same pill as the tabs row: inverted colours when on.
 */
@Composable
private fun PostsChip(title: String, on: Boolean, onClick: () -> Unit) =
    Text(title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink),
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.ink else Palette.hairline).tap { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp))

/** One own post: its text (edited in place), where and how it stands, and its actions. */
@Composable
private fun OwnPostRow(model: SocialComposerModel, post: SocialOwnPost) {
    // Post now, Delete (from X too) and Save go on in the app's scope once the tab is left, as the composer's buttons do.
    val scope = AppSession.scope
    // All three states are keyed on post.id, so they follow the post when the list reorders.
    val busy = remember(post.id) { mutableStateOf(false) }
    val editing = remember(post.id) { mutableStateOf(false) }
    // Seeded with the content when this id first composes; a later change to post.content does not
    // reach an edit already under way.
    val editText = remember(post.id) { mutableStateOf(post.content) }
    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Known platforms get display names; any other is capitalised, e.g. "abc" gives "Abc".
        val where = when (post.platform) { "linkedin" -> "LinkedIn"; "x" -> "X"; "both" -> "LinkedIn and X"; else -> post.platform.replaceFirstChar { it.uppercase() } }
        // E.g. status "draft" on "both" reads "Draft · LinkedIn and X".
        Text("${post.status.replaceFirstChar { it.uppercase() }} · $where",
            style = Type.sans(12.sp, color = Palette.secondary))
        if (editing.value) PlainField(editText.value, { editText.value = it }, modifier = Modifier.fillMaxWidth())
        else Text(post.content, style = Type.sans(14.sp, color = Palette.ink), maxLines = 6, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (editing.value) {
                // Save hands the edited text and the editing flag to EditAction, which decides
                // when editing ends.
                Text("Save", Modifier.tap { scope.launch { EditAction(model, post, editText, editing).run() } }, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
            } else {
                // Published posts offer no Post now and no Edit; busy blocks another Post now or
                // Delete while one runs.
                if (post.status != "published") Text("Post now", Modifier.tap { if (!busy.value) scope.launch { PostNowAction(model, post, busy).run() } },
                    style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
                if (post.status != "published") Text("Edit", Modifier.tap { editing.value = true }, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
            }
            // Delete shows for every status and shares busy with Post now, so the two never run
            // together.
            Row(Modifier.tap { if (!busy.value) scope.launch { DeleteAction(model, post, busy).run() } }) { DeleteLabel(post)(this) }
        }
    }
}

/** The performance report of the posts for a period and platform, laid out by [SocialPerformanceBoxContent]; a post opens its thread. */
@Composable
private fun ColumnScope.SocialPerformanceSection(header: @Composable () -> Unit) {
    // Used to reload the report after a post is linked.
    val scope = rememberCoroutineScope()
    // A feed model just for the thread sheet opened from the report.
    val feed = remember { SocialFeedModel() }
    val loading = remember { mutableStateOf(false) }
    // Starts from the saved period, 30 days when none is stored; changing it here does not write
    // it back.
    val period = remember { mutableIntStateOf(EverythingApp.prefs.getInt("social.performance.period", 30)) }
    val platform = remember { mutableStateOf("all") }
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val periodOpen = remember { mutableStateOf(false) }
    val chartMetric = remember { mutableStateOf("impressions") }
    val linking = remember { mutableStateOf<JsonObject?>(null) }
    val thread = remember { mutableStateOf<SocialThreadTarget?>(null) }
    // The offered periods; another stored value still gets a label below.
    val periods = listOf(7 to "Last 7 days", 30 to "Last 30 days", 90 to "Last 90 days")
    // Reloads when the period or platform changes, and once on entry.
    LaunchedEffect(period.intValue, platform.value) { SocialPerformanceLoadAction(loading, period, platform, data)(this) }
    // An empty object while nothing has loaded, so the lookups below find nothing instead of
    // failing.
    val performance = data.value ?: JsonObject(emptyMap())
    // A stored period outside the list still gets a label, e.g. 14 gives "Last 14 days".
    val periodLabel = periods.firstOrNull { it.first == period.intValue }?.second ?: "Last ${period.intValue} days"
    Box(Modifier.weight(1f).fillMaxWidth()) {
        // Skeleton while no data has arrived. Tracking means the accounts array is not empty, and
        // hasPosts needs stats.total_posts above 0. E.g. 30 days gives "No posts in the last 30
        // days".
        SocialPerformanceBoxContent(
            PaddingValues(), header, periodLabel, performance, skeleton = data.value == null,
            metric = chartMetric.value, tracking = performance.arr("accounts").objects().isNotEmpty(),
            hasPosts = (performance.obj("stats")?.double_("total_posts") ?: 0.0) > 0.0,
            noPostsLabel = "No posts in the ${periodLabel.lowercase()}", scope, feed, periods, periodOpen, period, platform,
            chartMetric, linking, loading, data, thread,
        )(this)
    }
    // A thread target carries its post and the tab the sheet opens on.
    thread.value?.let { t ->
        StandardSheet(onDismiss = { thread.value = null }) { SocialThreadContent(t.post, feed, t.tab) { thread.value = null } }
    }
    linking.value?.let { p ->
        StandardSheet(onDismiss = { linking.value = null }) {
            // Linking closes the sheet and reloads the report with the current period and
            // platform.
            LinkPostSheet(p, { linking.value = null }) { linking.value = null; scope.launch { loadSocialPerformance(loading, period, platform, data) } }
        }
    }
}

/** A new LinkedIn engagement sequence by name and description, made through [engagementSequenceCreate]. */
@Composable
private fun NewEngagementSequence(close: () -> Unit, created: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // An empty string means no error; the error line shows only when it has text.
    val failure = remember { mutableStateOf("") }
    // True while creating; it blocks the button and changes its label.
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SheetHeader("New sequence", close)
        PlainField(name.value, { name.value = it }, placeholder = "Name", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        PlainField(description.value, { description.value = it }, placeholder = "Description", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        if (failure.value.isNotEmpty()) Text(failure.value, Modifier.padding(horizontal = 16.dp), style = Type.sans(12.sp, color = Palette.danger))
        // Creating needs a non-blank name and no request in flight; the description may be empty.
        val ready = name.value.isNotBlank() && !busy.value
        // A tap clears the old error and sets busy before the launch; engagementSequenceCreate
        // gets every state to report success or failure.
        Text(if (busy.value) "Creating..." else "Create sequence",
            Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(if (ready) Palette.ink else Palette.hairline)
                .tap { if (ready) { busy.value = true; failure.value = ""; scope.launch { engagementSequenceCreate(close, created, name, description, failure, busy) } } }
                .padding(vertical = 12.dp),
            style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.ground else Palette.secondary), textAlign = TextAlign.Center)
    }
}

@Composable
internal fun SocialPostRow(p: SocialPost, likes: Int, liked: Boolean, onLike: () -> Unit, onOpen: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(name = p.authorName, imageUrl = p.authorAvatar, size = 36.dp)
            Column(Modifier.weight(1f)) {
                Text(p.authorName ?: "Unknown", style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                p.authorHeadline?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // Any platform other than "x" shows the LinkedIn mark.
            IconView(if (p.platform == "x") Icon.brandX else Icon.brandLinkedin, 14.dp)
            // A missing posting time passes null to InboxFormat.relative.
            Text(InboxFormat.relative(p.postedAt?.toString()), style = Type.sans(11.sp, color = Palette.secondary))
        }
        Text(p.content, style = Type.sans(14.sp, color = Palette.ink), maxLines = 8, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.tap { onLike() }, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconView(Icon.thumbsUp, 14.dp, tint = if (liked) Palette.accent else Palette.secondary)
                Text("$likes", style = Type.sans(12.sp, color = Palette.secondary))
            }
            Text("${p.comments} comments", style = Type.sans(12.sp, color = Palette.secondary))
            // The link out shows only when the caller gives an open action; its label follows the
            // platform.
            if (onOpen != null) Text(if (p.platform == "x") "Open on X" else "Open on LinkedIn", Modifier.tap { onOpen() },
                style = Type.sans(12.sp, FontWeight.Medium, Palette.accent))
        }
    }
}
