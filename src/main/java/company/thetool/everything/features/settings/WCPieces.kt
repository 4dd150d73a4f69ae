/*
 * Builds small settings-screen pieces for choosing a Slack channel. It includes a rounded card
 * container, a caption row with an optional icon, and an invite reminder. It also has a tappable
 * notice for when Slack isn't connected and turns channel data into picker options. The
 * composables keep no state, and the notice passes taps to its caller through onConnect.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
internal fun WhiteBox(content: @Composable () -> Unit) {
    // The clip comes before the background so the fill keeps the rounded corners. The border then
    // draws on top using the same 20.dp shape.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(20.dp))
            .background(SettingsTheme.raised)
            .border(0.5.dp, Palette.hairline, ContinuousShape(20.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
internal fun WCLabel(s: String, asset: IconAsset? = null) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // With no asset the Row holds only the text, so the 5.dp spacing adds no leading gap.
        if (asset != null) {
            IconView(
                asset = asset,
                size = 13.dp,
                tint = Palette.secondary,
            )
        }
        Text(text = s, style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
    }
}

@Composable
internal fun InvitedNote(s: String) {
    // The caller passes the bare channel name, because the # is added here. For example, "alerts"
    // is shown as #alerts.
    CodeText("Make sure your Slack bot is invited to `#$s`.", 12)
}

@Composable
internal fun SlackNotConnected(
    onConnect: () -> Unit,
) {
    val ink = Palette.ink
    // Only the "Connect Slack" span is underlined, but the whole Text is the tap target.
    val annotatedString = buildAnnotatedString {
        append("Slack isn't connected yet. ")
        withStyle(
            SpanStyle(fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline),
        ) { append("Connect Slack") }
        append(" first, then come back here to pick a channel.")
    }
    // tap comes before padding in the modifier chain, so the 12.dp padded area also responds to
    // taps.
    Text(
        text = annotatedString,
        style = Type.sans(14.sp, color = ink),
        modifier = Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(8.dp))
            .background(SettingsTheme.amber.copy(alpha = 0.05f))
            .border(1.dp, SettingsTheme.amber.copy(alpha = 0.30f), ContinuousShape(8.dp))
            .tap(onTap = { onConnect() })
            .padding(12.dp),
    )
}

// Without a loaded channel list, only the currently saved channel (if any) is offered.
internal fun slackOptions(channels: List<WCSlackChannel>?, currentId: String?, currentName: String?): List<PickerOption> =
    when {
        // A private channel gets a lock icon and no # prefix. A public channel named general
        // becomes "#general".
        channels != null -> channels.map { ch ->
            if (ch.isPrivate) PickerOption(ch.id, ch.name, asset = Icon.lock) else PickerOption(ch.id, "#${ch.name}")
        }
        // When the name is missing, the id is used as the label. For example, id C1 with a null
        // name becomes "#C1".
        currentId != null -> listOf(PickerOption(currentId, "#${currentName ?: currentId}"))
        else -> emptyList()
    }
