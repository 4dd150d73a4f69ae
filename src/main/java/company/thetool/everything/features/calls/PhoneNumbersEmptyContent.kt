/*
 * Renders the placeholder item shown in a lazy list when there are no phone numbers: an icon, a
 * heading, a centered explanation and an add-number button. The only state it touches is the
 * caller-owned importing flag, and setting that flag to true is the only effect of the button.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun LazyItemScope.PhoneNumbersEmptyContent(
    importing: MutableState<Boolean>,
) {
    // Fills the row width, centers each child horizontally and puts 10dp between consecutive
    // children.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 60% alpha makes the icon lighter than the body text, which uses the same secondary
        // color at full strength.
        IconView(Icon.phone, 30.dp, tint = Palette.secondary.copy(alpha = 0.6f))
        Text("No phone numbers yet", style = Type.sans(18.sp, FontWeight.SemiBold, color = Palette.ink))
        Text(
            "Verify a number you already own to start making calls.",
            style = Type.sans(14.sp, color = Palette.secondary),
            textAlign = TextAlign.Center,
        )
        // This 6dp is added to the column's 10dp spacing, so the button sits 16dp below the text.
        Box(Modifier.padding(top = 6.dp)) {
            // Only sets the flag to true and never resets it here, so whoever observes importing
            // must clear it.
            OutlineButton("Add your number", Icon.phone, onClick = { importing.value = true })
        }
    }
}
