package company.thetool.everything.features.social

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.inbox.InboxFormat
import company.thetool.everything.features.inbox.InboxRowsSkeleton
import company.thetool.everything.features.inbox.InboxErrorRetry
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Hairline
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
 * The social feed (`/social`, `?platform=linkedin|x` narrows it): posts of the people and companies
 * followed, searchable, with a like straight from the phone and a link out to the network.
 */
@Composable
fun SocialScreen(href: Href) {
    val model = remember { SocialFeedModel() }
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        href.param("platform")?.let { model.platform = it }
        model.load()
    }
    Page(title = "Social") { pad ->
        Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().height(40.dp).searchPill().padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconView(Icon.search, 15.dp, tint = Palette.secondary)
                PlainField(model.query, { model.query = it }, placeholder = "Search posts", modifier = Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().tap { nav.push("/social/connect/reddit") }.padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconView(Icon.brandReddit, 15.dp)
                Text(if (RedditPhone.isConnected) "Reddit connected" else "Connect Reddit", style = Type.sans(13.sp, color = Palette.secondary))
            }
            PullRefresh(onRefresh = { model.load(force = true) }, modifier = Modifier.weight(1f)) {
                val posts = model.getVisible()
                LazyColumn(Modifier.fillMaxSize()) {
                    if (!model.loaded) item("loading") { InboxRowsSkeleton() }
                    model.failed?.let { msg -> item("failed") { InboxErrorRetry(msg, full = posts.isEmpty()) { scope.launch { model.load(force = true) } } } }
                    if (model.loaded && posts.isEmpty() && model.failed == null) item("empty") {
                        Text("No posts yet", Modifier.fillMaxWidth().padding(32.dp), style = Type.sans(14.sp, color = Palette.secondary))
                    }
                    items(posts, key = { it.platform + it.id }) { p ->
                        SocialPostRow(p, likes = model.reactionCount(p),
                            liked = p.reactionThread?.let { model.reacted[it] } != null || p.id in model.xLiked,
                            onLike = { scope.launch { if (p.platform == "x") model.likeOnX(p) else model.react(p, "LIKE") } },
                            onOpen = p.url?.let { u -> { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } })
                        Hairline()
                    }
                }
            }
        }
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
            IconView(if (p.platform == "x") Icon.brandX else Icon.brandLinkedin, 14.dp)
            Text(InboxFormat.relative(p.postedAt?.toString()), style = Type.sans(11.sp, color = Palette.secondary))
        }
        Text(p.content, style = Type.sans(14.sp, color = Palette.ink), maxLines = 8, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.tap { onLike() }, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconView(Icon.thumbsUp, 14.dp, tint = if (liked) Palette.accent else Palette.secondary)
                Text("$likes", style = Type.sans(12.sp, color = Palette.secondary))
            }
            Text("${p.comments} comments", style = Type.sans(12.sp, color = Palette.secondary))
            if (onOpen != null) Text(if (p.platform == "x") "Open on X" else "Open on LinkedIn", Modifier.tap { onOpen() },
                style = Type.sans(12.sp, FontWeight.Medium, Palette.accent))
        }
    }
}
