/*
 * Renders a lazy-list banner telling the recipient that a sender requested their signature, with a
 * button that navigates to a signing route built from the token. The row can only be composed
 * inside a lazy list item, because its content is an extension on LazyItemScope.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Banner telling the recipient that [senderName] asked for their signature,
 * with a "Sign Now" button that opens the signing route for [token].
 */
internal class ReceivedContractItem(
    private val nav: AppNav,
    private val token: String,
    private val senderName: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The gutter padding comes first, so it sits outside the tinted area. Clip comes before
        // background, so the fill follows the 16dp shape, and the last 14dp padding spaces the
        // content inside the border.
        Row(
            Modifier
                .padding(horizontal = Metrics.gutter).fillMaxWidth()
                .clip(ContinuousShape(16.dp)).background(Palette.accent.copy(alpha = 0.12f))
                .border(1.dp, Palette.accent.copy(alpha = 0.45f), ContinuousShape(16.dp)).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text take the width the button leaves over, so long sender names
            // wrap instead of squeezing the button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Your signature is needed", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
                // The sender name is inserted as given, so an empty name makes the sentence begin
                // with " has requested".
                Text(
                    "$senderName has requested your signature on this document.",
                    style = Type.caption,
                )
            }
            // The token is appended to the path as it stands; for example, the token "abc" opens
            // "/sign/abc".
            CPrimaryButton(label = "Sign Now", icon = Icon.edit, onClick = {
                nav.open("/sign/$token")
            })
        }
    }
}
