/*
 * Renders one social post as a lazy-list row with a platform mark, up to three lines of text, a
 * meta line, an optional open link, a warning when the post is linked elsewhere, and a Link
 * button. Tapping Link writes the post's key into the shared saving state, then calls linkPost in
 * a coroutine on the given scope. While saving holds any non-null value, the button is drawn busy,
 * whichever post's key it holds.
 */
package company.thetool.everything.features.social

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.data.bool
import company.thetool.everything.data.double_
import company.thetool.everything.data.str
import company.thetool.everything.features.inbox.openWeb
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The saving MutableState is passed in from outside this class, and this class passes it on to
 * linkPost.
 */
internal class LinkPostContentItem(
    private val post: JsonObject,
    private val scope: CoroutineScope,
    private val id: String,
    private val onLinked: () -> Unit,
    private val context: Context,
    private val saving: MutableState<String?>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Hairline()
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PlatformMark(str(post, "platform"))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    str(post, "content") ?: "No text",
                    style = Type.sans(13.sp, color = Palette.ink),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Row {
                    // Missing reaction or comment counts become 0.0 before being passed to n.
                    Text(
                        "${agoWords(str(post, "posted_at"))} · ${n(double_(post, "reactions") ?: 0.0)} reactions · ${n(double_(post, "comments") ?: 0.0)} comments",
                        style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    )
                    // The open link appears only when the post carries a url, and tapping it hands
                    // that url to openWeb.
                    str(post, "url")?.let {
                        Text(
                            " · open", style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.55f)),
                            modifier = Modifier.tap { openWeb(context, it) },
                        )
                    }
                }
                if (bool(post, "linked_elsewhere") == true) {
                    Text("Already linked to another post", style = Type.sans(11.sp, color = Adaptive.current(amber)))
                }
            }
            val isSaving = saving.value != null
            val isLinked = bool(post, "linked_elsewhere") == true
            // The lambda is remembered against post, scope, id and onLinked, so recomposition
            // keeps the same one until one of those changes.
            val click: () -> Unit = remember(post, scope, id, onLinked) {
                {
                    // A post without a key makes the tap do nothing. With key "k", saving becomes
                    // "k" before the coroutine starts, so the busy state shows at once.
                    str(post, "key")?.let { key ->
                        saving.value = key
                        scope.launch {
                            linkPost(id, post, key, onLinked, saving)
                        }
                    }
                }
            }
            // A post linked elsewhere gets a disabled button, which matches the amber warning
            // above.
            RowButton("Link", busy = isSaving, enabled = !isLinked, onClick = click)
        }
    }
}
