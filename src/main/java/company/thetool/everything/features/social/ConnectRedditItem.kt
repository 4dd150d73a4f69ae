/*
 * Shows a tappable lazy-list card inviting the user to connect Reddit; a tap pushes the Reddit
 * connect route onto the given AppNav.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

internal class ConnectRedditItem(private val nav: AppNav) {
    @Composable
    operator fun LazyItemScope.invoke(): Unit {
            // Order matters: gutter padding first insets the card, clip before background rounds
            // the fill at 14 dp, and tap before the 12 dp inner padding makes the whole card
            // tappable.
            Row(
                Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth()
                    .clip(ContinuousShape(14.dp)).background(Palette.card)
                    .tap { nav.push("/social/connect/reddit") }.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconView(Icon.brandReddit, 22.dp)
                // weight(1f) gives the text the width left after both icons and the 10 dp gaps,
                // pinning the chevron to the right edge.
                Text("Connect Reddit on this phone to read your subreddits.", Modifier.weight(1f),
                    style = Type.sans(13.sp, color = Palette.ink))
                IconView(Icon.chevronRight, 13.dp, null, Palette.secondary)
            }
    }
}
