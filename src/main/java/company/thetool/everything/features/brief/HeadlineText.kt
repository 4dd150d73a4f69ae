/*
 * Renders a headline string as one Compose Text in which each person or company mention from
 * HeadlineMentions.split gets a 20sp inline image before its name. The split result is remembered
 * per text and index, then walked once inside buildAnnotatedString. Plain segments are appended as
 * they are. A mention adds a keyed placeholder, puts the matching composable into inlineContent,
 * then appends a thin space and the name, wrapped in a link that calls nav.open where one applies.
 * The map is filled during the same build that emits the keys, because Text resolves each
 * placeholder by its key.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.util.LinkedHashMap

/**
 * Headline text with inline avatars for mentioned people and logos for mentioned
 * companies, using Compose `LinkAnnotation`s for taps.
 *
 *  - Person with a linked record → `/people/{id}` (in-app).
 *  - Person without a linked record → plain text.
 *  - Company → `/companies/{id}` in-app.
 */
@Composable
internal fun HeadlineText(
    text: String,
    index: BriefRefIndex,
    modifier: Modifier = Modifier,
    fontSize: Float = 15f,
    color: Color = Palette.ink.copy(alpha = 0.85f),
    lineHeight: Float = fontSize * 1.42f,
    shadow: Boolean = false,
) {
    val nav = localNav.current
    // Splitting runs again only when text or index changes, not on every recomposition.
    val segments = remember(text, index) { HeadlineMentions.split(text, index) }

    // Inline content map — id → composable lambda, filled while building the text.
    val inlineContent = LinkedHashMap<String, InlineTextContent>()

    val annotated = buildAnnotatedString {
        segments.forEach { seg ->
            when (seg) {
                is HeadlineSegment.Text -> append(seg.text)
                is HeadlineSegment.Person -> {
                    // Inline avatar precedes the name, separated by a thin space.
                    val key = "p:${seg.person.id}"
                    // The one-space alternate text becomes a 20sp slot at layout. A second mention
                    // of the same person reuses the key, so the map keeps one entry and both slots
                    // draw the same avatar.
                    appendInlineContent(key, " ")
                    inlineContent[key] = InlineTextContent(
                        Placeholder(
                            width = 20.sp,
                            height = 20.sp,
                            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                        ),
                    ) {
                        RefPersonAvatarContent(seg.person)
                    }
                    append("\u2009")
                    val p = seg.person
                    if (p.linksToRecord) {
                        // Keyed on nav and the segment, so the same listener is reused across
                        // recompositions while both stay equal.
                        val listener = remember(nav, seg) {
                            LinkInteractionListener { _ ->
                                nav.open("/people/${p.id}")
                            }
                        }
                        // The link tag reuses the inline key, for example "p:42", and covers only
                        // the name, not the avatar or thin space.
                        withLink(LinkAnnotation.Clickable(key, linkInteractionListener = listener)) {
                            append(seg.text)
                        }
                    } else {
                        // A person without a linked record still gets the avatar, but the name has
                        // no tap target.
                        append(seg.text)
                    }
                }
                is HeadlineSegment.Company -> {
                    // Unlike people, companies are linked without any record check.
                    val key = "c:${seg.company.id}"
                    appendInlineContent(key, " ")
                    inlineContent[key] = InlineTextContent(
                        Placeholder(
                            width = 20.sp,
                            height = 20.sp,
                            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                        ),
                    ) {
                        RefCompanyLogoContent(seg.company)
                    }
                    append("\u2009")
                    val c = seg.company
                    val listener = remember(nav, seg) {
                        LinkInteractionListener { _ ->
                            nav.open("/companies/${c.id}")
                        }
                    }
                    withLink(LinkAnnotation.Clickable(key, linkInteractionListener = listener)) {
                        append(seg.text)
                    }
                }
            }
        }
    }

    val body = Palette.ground
    // lineHeight defaults to 1.42 times fontSize, so the default 15 gives 21.3 sp.
    val style = Type.sans(fontSize.sp, color = color, lineHeight = lineHeight.sp)

    // With shadow set, the style is copied with a Palette.ground shadow blurred by 16. Otherwise
    // it is used unchanged.
    Text(
        text = annotated,
        modifier = modifier,
        inlineContent = inlineContent,
        style = if (shadow) style.copy(shadow = Shadow(body, blurRadius = 16f)) else style,
    )
}
