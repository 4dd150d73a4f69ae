/*
 * Shows a centered, muted note for a social thread, optionally followed by a capsule button that
 * opens the post's web address through openWeb. ThreadNote decides whether the button appears and
 * picks its label from the post's platform, while OpenOnNetwork draws the button and handles the
 * tap.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.inbox.openWeb
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

// Falls back to a "LIKE" reaction when none is given.
internal fun reactOnComment(onReact: (SocialComment, String) -> Unit, comment: SocialComment, type: String?) {
    onReact(comment, type ?: "LIKE")
}

@Composable
internal fun ThreadNote(text: String, post: SocialPost, ctx: Context, showLink: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, textAlign = TextAlign.Center, style = Type.sans(14.sp, c = Palette.ink.copy(alpha = .55f)))
        // The button appears only when showLink is true and the post has a url. Any platform other
        // than "x", including a null or unknown one, gets the LinkedIn label.
        if (showLink && post.url != null) OpenOnNetwork(if (post.platform == "x") "Open on X" else "Open on LinkedIn", post, ctx)
    }
}

@Composable
internal fun OpenOnNetwork(label: String, post: SocialPost, ctx: Context) {
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // The click lambda is remembered per post and context, so tap gets the same instance
        // across recompositions. It reads url at tap time and does nothing if it is null; the
        // trailing Unit makes it return Unit rather than openWeb's result.
        val open = remember(post, ctx) { { post.url?.let { openWeb(ctx, it) }; Unit } }
        // Clipping before background keeps the card fill inside the capsule shape.
        Row(
            Modifier.height(34.dp).clip(capsule).background(Palette.card).tap(onClick = open).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            IconView(Icon.arrowUpRight, 12.dp)
        }
    }
}
