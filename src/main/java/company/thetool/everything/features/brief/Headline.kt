/*
 * Draws the top of the daily brief: a cropped painting that fades out toward its bottom, and the
 * headline text with a long-press menu. Headline reads the store's payload, feedback key, refs and
 * read-only flag. It shows nothing for an empty headline and shows a skeleton while feedback on
 * the headline is pending. Otherwise its menu sends edit or note requests upward through the
 * callbacks, or clears the headline through the store. waitLine turns each BriefWaitReason into a
 * message paired with a Boolean, or into null for one signed-out case.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.agent.AgentMark
import company.thetool.everything.features.agent.LineSkeleton
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SharedAssets
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.kit.tap
import kotlin.Pair

@Composable
internal fun Painting() {
    // An alpha mask (DstIn) keeps the top of the painting opaque and fades
    // its lower part out to transparent.
    Image(
        painter = painterResource(SharedAssets.briefPainting.res()),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp)
            .padding(horizontal = 10.dp)
            .clip(ContinuousShape(28.dp, 28.dp, 0.dp, 0.dp))
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // Drawing the image first lets the DstIn rectangle scale the image's own pixels by
                // the gradient's alpha. The offscreen layer keeps that blend limited to this image
                // instead of also affecting whatever lies behind it.
                drawContent()
                // The stops map height fraction to kept opacity. At 0.4 of the height, alpha 0.6
                // keeps 60% of the image. At 0.94 and below, the image is fully transparent. Above
                // 0.08, the image is fully opaque.
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Black,
                        0.08f to Color.Black,
                        0.18f to Color.Black.copy(alpha = 0.9f),
                        0.28f to Color.Black.copy(alpha = 0.76f),
                        0.4f to Color.Black.copy(alpha = 0.6f),
                        0.52f to Color.Black.copy(alpha = 0.44f),
                        0.64f to Color.Black.copy(alpha = 0.28f),
                        0.76f to Color.Black.copy(alpha = 0.14f),
                        0.86f to Color.Black.copy(alpha = 0.05f),
                        0.94f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
    )
}

/**
 * The order of checks matters: an empty headline returns before the feedback check, so no skeleton
 * is shown for empty text.
 */
@Composable
internal fun Headline(store: BriefStore, onNoteRequest: (NoteRequest) -> Unit, onEditRequest: (EditRequest) -> Unit) {
    val text = store.payload.headline
    if (text.isEmpty()) return
    // Skeleton placeholder while the headline has pending agent feedback.
    if (store.feedbackKey == "headline") {
        Row(Modifier.widthIn(max = 520.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
            AgentMark(18.dp, animated = true)
            // weight(1f) gives the skeleton the row width left after the 18dp mark and the 8dp
            // gap, within the 520dp cap.
            LineSkeleton(text, barHeight = 12.dp, modifier = Modifier.weight(1f))
        }
        return
    }
    // This one flag links the gesture to the menu: the long press below sets it to true, and
    // RowMenu receives it as its state.
    val menuOpen = rememberFlag()
    Box(contentAlignment = Alignment.TopStart) {
        // tap receives !store.readOnly as its first argument, and onTap is empty. Only the long
        // press has an effect here, and it opens the menu.
        HeadlineText(
            text,
            store.refs,
            Modifier
                .fillMaxWidth()
                .tap(
                    !store.readOnly,
                    false,
                    1f,
                    1f,
                    onLongPress = { menuOpen.value = true },
                    onTap = {},
                ),
            fontSize = 15f,
            color = Palette.ink.copy(alpha = 0.85f),
            lineHeight = 21.4f,
        )
        // The note request uses the key "headline", which is the same string the feedbackKey check
        // above compares against. Edit hands over the current text together with the "Today's
        // headline" label.
        RowMenu(
            state = menuOpen,
            items = listOf(
                RowMenuItem("Edit", Icon.edit, run = { onEditRequest(EditRequest(BriefStore.EditTarget.Headline, "Today's headline", text)) }),
                RowMenuItem("Tell the agent about this", Icon.message, run = { onNoteRequest(NoteRequest(text, "headline", "Today's headline")) }),
                RowMenuItem(
                    "Clear",
                    Icon.trash,
                    destructive = true,
                    run = { store.edit(BriefStore.EditTarget.Headline, remove = true) },
                ),
            ),
        )
    }
}

/**
 * Each reason gives a fixed sentence. Only the SignedOut case also depends on cliStatus.
 */
fun waitLine(reason: BriefWaitReason, cliStatus: String?): Pair<String, Boolean>? = when (reason) {
    BriefWaitReason.NoDevice -> "Connect your Mac to get a daily brief." to true
    BriefWaitReason.Offline -> "Your Mac is offline, so today's brief will write " +
        "itself when it's back." to false
    // If cliStatus is "auth_required", the result is null and no line is given. Any other status,
    // including null, gives the sign-in message paired with true.
    BriefWaitReason.SignedOut -> if (cliStatus == "auth_required") null
        else "Sign in to the agent on your Mac to refresh this." to true
    BriefWaitReason.MissingCli -> "Install the agent on your Mac to refresh this." to true
    BriefWaitReason.Unclaimed -> "Your Mac hasn't picked this up yet. It updates by " +
        "itself when it does." to false
    BriefWaitReason.TimedOut -> "Your Mac didn't pick up today's brief in time. Recalibrate " +
        "to try again." to false
    BriefWaitReason.Failed -> "The agent couldn't finish today's brief. Recalibrate to try " +
        "again." to false
}
