/*
 * Renders the body of a sheet for one social post, with its comments or its reactions in one of
 * two tabs. Each tab loads its list only the first time it is shown, and later pages load through
 * continuation tokens. All state lives in remembered Compose state inside SocialThreadContent. The
 * loaders merge fetched pages into that state, and the list and the composer read it. Comments are
 * split into top-level rows and replies, and the replies can be expanded under their parent.
 * Posting a comment reloads the first page and forces the feed to reload.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.inbox.openWeb
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Composer
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * Comments + reactions sheet for a post. Comments can be posted from the composer at the bottom;
 * X posts show comments only. The selected tab loads the first time it is shown.
 */
@Composable
fun SocialThreadContent(
    post: SocialPost,
    model: SocialFeedModel,
    initialTab: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val nav = LocalNav.current
    val coroutineScope = rememberCoroutineScope()
    val isX = post.platform == "x"
    // The tab value must match the keys used by the tab row and the LaunchedEffect, either
    // "comments" or "reactions". For X posts initialTab is ignored.
    var tab by remember { mutableStateOf(if (isX) "comments" else initialTab) }   // X: comments only
    var comments by remember { mutableStateOf<List<SocialComment>>(emptyList()) }
    var commentsLoaded by remember { mutableStateOf(false) }
    // A null token means no further page is known, so the "Load more" row is only added while this
    // is non-null.
    var commentsToken by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf<Set<String>>(emptySet()) }               // keys of comments whose replies are shown
    // commentKey -> reaction kind
    var commentReactions by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Filled from each page's knownReactions and keyed by comment key. The value for a comment is
    // passed as the last argument to reactToComment.
    var known by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var reactors by remember { mutableStateOf<List<SocialReactor>>(emptyList()) }
    var reactorsLoaded by remember { mutableStateOf(false) }
    var reactorsToken by remember { mutableStateOf<String?>(null) }
    // One flag serves the "Load more" rows of both tabs, so at most one page load started from
    // them runs at a time.
    var loadingMore by remember { mutableStateOf(false) }
    // Shown only in the empty-list placeholder, so a failure while loading a later page is not
    // visible when comments are already listed.
    var failed by remember { mutableStateOf<String?>(null) }
    var reactorsFailed by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    var posting by remember { mutableStateOf(false) }
    var replyTarget by remember { mutableStateOf<SocialComment?>(null) }              // non-null → replying to this comment
    // Shared by the composer and each comment's reply action, so tapping Reply moves focus into
    // the composer.
    val inputFocus = remember { FocusRequester() }

    // Loads the first page, or the next one when `more` is set.
    suspend fun loadComments(more: Boolean) {
        // The first page passes a null token and later pages pass the stored one. On a null result
        // the existing list and token stay as they were.
        val page = fetchComments(post, isX, if (more) commentsToken else null)
        if (page == null) {
            failed = "Couldn't load comments."
        } else {
            failed = null
            // The first page replaces the list and "more" appends to it. The reaction maps are
            // merged with +, so entries from later pages overwrite the same keys and older entries
            // persist across reloads.
            comments = if (more) comments + page.comments else page.comments
            commentsToken = page.paginationToken
            commentReactions = commentReactions + page.commentReactions
            known = known + page.knownReactions
        }
        // This is set on success and on failure alike, so the LaunchedEffect does not retry after
        // a failed first load.
        commentsLoaded = true
    }

    suspend fun loadReactors(more: Boolean) {
        val apiId = model.apiId(post)
        // Without an api id nothing is fetched, and the tab is marked loaded so the failure
        // message replaces "Loading…".
        if (apiId == null) {
            reactorsFailed = "Couldn't load reactions."
            reactorsLoaded = true
            return
        }
        val items = model.getReactions(apiId, if (more) reactorsToken else null)
        reactors = if (more) reactors + items else items
        // The next token is read from the model after the call returns, not from the call's
        // result.
        reactorsToken = model.lastReactionsToken
        reactorsLoaded = true
    }

    // Re-runs on every tab switch, and the loaded flags keep each list to a single automatic load.
    LaunchedEffect(tab) {
        if (tab == "comments" && !commentsLoaded) loadComments(false)
        if (tab == "reactions" && !reactorsLoaded) loadReactors(false)
    }
    // Only comments whose parent isn't in the loaded list are listed at the top level;
    // the others are shown under their parent.
    val keys = comments.map { it.key }.toSet()
    // Example: loaded keys {a, b, c} where b.parentKey = a and c.parentKey = z gives the top-level
    // rows a and c, with b listed under a.
    val topLevel = comments.filter { it.parentKey == null || it.parentKey !in keys }

    Column(modifier = Modifier.heightIn(max = 700.dp)) {   // content-sized, never fills the screen
        // The open-in-browser action is only passed when the post has a url, and its label depends
        // on the platform.
        SheetHeader(
            if (isX) "Replies" else if (tab == "comments") "Comments" else "Reactions",
            onClose,
            post.url?.let { Triple(Icon.arrowUpRight, if (isX) "Open on X" else "Open on LinkedIn") { openWeb(context, it) } },
        )
        if (!isX) {   // tab selector: comments vs reactions
            Row(
                modifier = Modifier.padding(horizontal = Metrics.gutter).padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each entry pairs a tab key with its label and count. The comment count comes
                // from the post and the reaction count from the model.
                for ((key, labelCount) in listOf(
                    "comments" to ("Comments" to post.comments),
                    "reactions" to ("Reactions" to model.reactionCount(post)),
                )) {
                    val selected = tab == key
                    Row(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(capsule)
                            .background(if (selected) Palette.pillSelected else Palette.ground.copy(alpha = 0f))
                            .tap(haptic = false) { tab = key }
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(labelCount.first, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                        // Counts of zero or less show the label alone.
                        if (labelCount.second > 0) {
                            Text(grouped(labelCount.second), style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)))
                        }
                    }
                }
            }
        }
        val metaStyle = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f))
        // A weight without fill lets the list size to its content yet shrink within the 700dp cap,
        // so the composer below stays visible.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false).fillMaxWidth().padding(top = 8.dp),
            content = {
                fun react(c: SocialComment, kind: String) {
                    coroutineScope.launch {
                        // Local state changes only when reactToComment returns true, so a failed
                        // reaction leaves the previous kind shown.
                        if (model.reactToComment(post, c, kind, known[c.key])) commentReactions = commentReactions + (c.key to kind)
                    }
                }
                fun loadMore(load: suspend () -> Unit) {
                    // Taps while a load is running are dropped. The flag is cleared once load()
                    // returns.
                    if (loadingMore) return
                    coroutineScope.launch {
                        loadingMore = true
                        load()
                        loadingMore = false
                    }
                }
                if (tab == "comments") {
                    // The placeholder shows the failure message first, then "No comments yet."
                    // once loaded, otherwise "Loading…".
                    if (topLevel.isEmpty()) item {
                        Text(
                            failed ?: if (commentsLoaded) "No comments yet." else "Loading…",
                            modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 14.dp),
                            style = metaStyle,
                        )
                    }
                    // Compose requires the keys in a LazyColumn to be unique, so each comment key
                    // must appear once in the list.
                    items(topLevel, key = { it.key }) { c ->
                        val replies = comments.filter { it.parentKey == c.key }
                        // Only top-level rows get a reply action. Reply rows pass null, so a reply
                        // can't become a reply target.
                        CommentRow(
                            c,
                            reaction = commentReactions[c.key],
                            onReact = { kind -> react(c, kind) },
                            onReply = { replyTarget = c; inputFocus.requestFocus() },
                        )
                        if (replies.isNotEmpty()) {
                            val open = c.key in expanded
                            // The label gives the reply count, for example "3 replies". Tapping it
                            // adds the key to the expanded set or removes it.
                            Text(
                                if (open) "Hide replies" else "${replies.size} replies",
                                modifier = Modifier
                                    .padding(start = Metrics.gutter + 44.dp, bottom = 8.dp)
                                    .tap { expanded = if (open) expanded - c.key else expanded + c.key },
                                style = metaStyle,
                            )
                            if (open) replies.forEach { r ->
                                CommentRow(
                                    r,
                                    indented = true,
                                    reaction = commentReactions[r.key],
                                    onReact = { kind -> react(r, kind) },
                                    onReply = null,
                                )
                            }
                        }
                    }
                    // Appending a page leaves the first page's rows in place, so a repeated key
                    // across pages would break the uniqueness rule above.
                    if (commentsToken != null) item {
                        Text(
                            if (loadingMore) "Loading…" else "Load more",
                            modifier = Modifier
                                .padding(horizontal = Metrics.gutter, vertical = 10.dp)
                                .tap { loadMore { loadComments(true) } },
                            style = metaStyle,
                        )
                    }
                } else {   // reactions tab (LinkedIn only)
                    if (reactors.isEmpty()) item {
                        Text(
                            reactorsFailed ?: if (reactorsLoaded) "No reactions yet." else "Loading…",
                            modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 14.dp),
                            style = metaStyle,
                        )
                    }
                    // Reactor rows have no key, so they are identified by position.
                    items(reactors) { r ->
                        // A tap opens the person's profile.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().tap(onClick = OpenProfileAction(r, context))
                            .padding(horizontal = Metrics.gutter, vertical = 9.dp)) {
                            CommenterAvatar(r.avatar, r.name, 28)   // real photo, or the monogram swatch
                            Spacer(Modifier.width(9.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(r.name ?: "", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                                r.title?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = metaStyle) }
                            }
                        }
                    }
                    if (reactorsToken != null) item {
                        Text(
                            if (loadingMore) "Loading…" else "Load more",
                            modifier = Modifier
                                .padding(horizontal = Metrics.gutter, vertical = 10.dp)
                                .tap { loadMore { loadReactors(true) } },
                            style = metaStyle,
                        )
                    }
                }
            },
        )
        // Comments tab: the composer, docked under the list so it stays pinned while the list scrolls.
        if (tab == "comments") {
            Column(modifier = Modifier.padding(bottom = 8.dp)) {
                // The banner shows while a reply target is set, and its close button clears the
                // target so the next post is a plain comment.
                replyTarget?.let { t ->
                    Row(modifier = Modifier.padding(horizontal = Metrics.gutter + 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Replying to ${t.name ?: "comment"}",
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.6f)),
                        )
                        Box(modifier = Modifier.size(28.dp).tap { replyTarget = null }, contentAlignment = Alignment.Center) {
                            IconView(Icon.x, size = 11.dp, tint = Palette.ink.copy(alpha = 0.5f))
                        }
                    }
                }
                // The arguments in order are the current text, the change handler and the send
                // handler.
                Composer(
                    input,
                    { input = it },
                    { text ->
                        val body = text.trim()
                        // The text is trimmed first, so whitespace-only input sends nothing.
                        if (body.isNotEmpty()) {
                            coroutineScope.launch {
                                posting = true
                                // On success the input and the target are cleared and the first
                                // page reloads, which replaces any appended pages and resets the
                                // token. On failure the text stays in the composer. The posting
                                // flag is reset in both cases.
                                if (model.postComment(post, body, replyTarget)) {
                                    input = ""
                                    replyTarget = null
                                    loadComments(false)
                                    // The feed's post then counts the new comment too.
                                    model.load(force = true)
                                }
                                posting = false
                            }
                        }
                    },
                    placeholder = if (isX) "Post your reply..." else "Add a comment...",
                    focus = inputFocus,
                    sendLabel = if (isX) "Reply" else "Comment",
                    busy = posting,
                    collapsible = false,
                )
            }
        }
    }
}
