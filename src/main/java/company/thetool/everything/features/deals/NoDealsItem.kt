/*
 * Renders a centred empty-state card with an icon, a heading, a hint and a button. The card keeps
 * no state of its own, and its button hands a new-deal request and the caller's form state to
 * setFormRequest.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard

/** Empty-state card; its button opens the form for a new deal. */
@Composable
internal fun LazyItemScope.NoDealsItem(form: MutableState<DealFormRequest?>) {
    // Modifier order matters: padding before webCard lies outside the card, and padding after it
    // lies inside, giving the content 24dp sides and 48dp above and below.
    Column(
        Modifier.padding(horizontal = Metrics.gutter).padding(top = 8.dp).webCard(0.dp)
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Ink at 30% opacity keeps the icon fainter than the heading.
        IconView(Icon.navDeals, size = 44.dp, tint = Palette.ink.copy(0.3f))
        Text("No deals yet", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
        Text(
            "Add your first deal to start tracking your pipeline.",
            style = Type.secondary, textAlign = TextAlign.Center
        )
        // The extra 6dp adds to the column's 10dp spacing, leaving 16dp above the button.
        OatButton("+ Deal", onClick = { setFormRequest(form, DealFormRequest.New(null)) }, modifier = Modifier.padding(top = 6.dp))
    }
}
