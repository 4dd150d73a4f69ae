/*
 * Shows a centered empty-state block in a lazy list: a Reddit icon, a title, an explanation and a
 * button that opens the Reddit-filtered prospect route through the given AppNav. It holds no
 * state.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class FollowSubredditsItem(private val nav: AppNav) {
    @Composable
    operator fun LazyItemScope.invoke(): Unit {
            // Children are centered horizontally and separated by 10 dp, while the 36 dp side and
            // 50 dp vertical padding set the block apart from surrounding items.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 36.dp, vertical = 50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                IconView(Icon.brandReddit, 34.dp)
                Text("Follow subreddits", style = Type.sans(16.sp, FontWeight.Medium, Palette.ink))
                Text("Follow the communities your buyers post in and their threads show up here: a running feed of problems to reply to.",
                    textAlign = TextAlign.Center, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.55f)))
                // The 6 dp top padding adds to the column's 10 dp spacing, giving a 16 dp gap
                // above the button; tapping calls nav.open with platform=reddit as a query
                // parameter.
                GlassCapsuleButton("Find subreddits", modifier = Modifier.padding(top = 6.dp),
                    tint = Palette.ink) { nav.open("/prospect?platform=reddit") }
            }
    }
}
