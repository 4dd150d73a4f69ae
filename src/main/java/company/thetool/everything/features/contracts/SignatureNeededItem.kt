/*
 * Shows one lazy-list card that asks the user to sign a document: a heading and caption on the
 * left and a sign button on the right that opens the signing route for the given token. The class
 * only holds the navigator and token, and Content can only be called inside a LazyItemScope
 * because it is an extension on that scope.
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
 * The token becomes the last path segment of the route, so a token of "abc" opens "/sign/abc".
 */
class SignatureNeededItem(
  private val nav: AppNav,
  private val token: String,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Outer padding comes before clip so the gutter stays outside the card, while clip, background
    // and border share the same 16dp shape so the tinted fill and outline line up, and the 14dp
    // padding is applied last, inside the border.
    Row(
      modifier = Modifier
        .padding(horizontal = Metrics.gutter)
        .fillMaxWidth()
        .clip(ContinuousShape(16.dp))
        .background(Palette.accent.copy(alpha = 0.12f))
        .border(1.dp, Palette.accent.copy(alpha = 0.45f), ContinuousShape(16.dp))
        .padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // weight(1f) gives the text column all width left after the button, so the button keeps its
      // natural size and long text wraps.
      Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          "Your signature is needed",
          style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink),
        )
        Text(
          "You've been added as a signer on this document.",
          style = Type.caption,
        )
      }
      CPrimaryButton(
        label = "Sign Now",
        icon = Icon.edit,
      ) {
        nav.open("/sign/$token")
      }
    }
  }
}
