/*
 * Builds a lazy-list text line that names the base domain the links use, followed by a phrase
 * chosen by customDomainOf. The tap modifier sits on the whole Text, so a tap anywhere on it opens
 * the custom-domain settings route through nav.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// Note naming the base domain the links use; tapping it opens the custom-domain settings.
internal fun LinksDomainHint(
    nav: AppNav,
    base: String,
    customDomain: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = buildAnnotatedString {
            append("Links use ")
            // Only the domain is set in medium weight, which sets it apart from the plain lead-in.
            withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append(base) }
            // The underline covers only the trailing phrase, while the tap target is the whole
            // line.
            withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                // If customDomainOf returns true the line ends in "Change domain", otherwise in
                // "Use your own domain".
                append(if (customDomainOf(customDomain)) " · Change domain" else " · Use your own domain")
            }
        },
        style = Type.sans(fontSize = 13.sp, color = Palette.Ink.copy(alpha = 0.55f)),
        modifier = Modifier
            .padding(horizontal = Metrics.gutter)
            .tap(pressedScale = 1f) { nav.open("/settings?tab=custom-domains") },
    )
}
