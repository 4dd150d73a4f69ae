/*
 * Reusable Compose pieces for the sequences screens: step and sequence icon tiles, a card surface,
 * captions, dividers, pills and badges, a segmented control, a search field and filter controls.
 * Most pieces turn a plain string key, such as a step type, status, intent or icon name, into a
 * glyph, label and colour by looking it up in SequencesIcons, SeqSteps, SeqStatus, SeqStates or
 * SeqColors. The composables hold no state of their own. Callers pass the current text or
 * selection and get changes back through callbacks, so they must feed the new value back in for
 * the UI to update.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Capsule
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SequencesIcons
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap

// Reusable building blocks: icons, cards, pills, chips, dots, search.

/** Sequence icon names that may have a bundled `seq-` glyph. */
private val sequenceIconKeys = setOf(
    "gmail", "linkedin", "slack",
    "whatsapp", "sms", "email", "phone", "video", "voice", "message", "send",
    "inbox",
    "target", "rocket", "sparkles", "zap", "megaphone", "trending", "star", "heart",
    "bell", "flag", "tag", "bookmark", "shield", "gift", "task", "calendar",
    "folder", "book", "briefcase", "home", "globe", "users", "hash", "coffee",
    "headphones", "music", "moon", "sun", "cloud",
)

/** A Sequencer vector glyph by short name (e.g. `"reply-email"` → `ui-sq-reply-email`). */
internal fun sqGlyph(name: String): IconAsset? =
    SequencesIcons.byName["ui-sq-$name"]

/** A Sequencer glyph by short name; an empty box of the same size when there is none. */
@Composable
fun SqIcon(name: String, size: Dp = 16.dp, tint: Color = Color.Unspecified, modifier: Modifier = Modifier) {
    // sqGlyph adds the "ui-sq-" prefix, so SqIcon("sliders-horizontal") looks up
    // "ui-sq-sliders-horizontal".
    val g = sqGlyph(name)
    // When no glyph exists, the empty Box keeps the same square footprint, so rows and tiles keep
    // their size and alignment instead of collapsing.
    if (g != null) IconView(g, size, modifier, tint) else Box(modifier.size(size))
}

/** Coloured dot + status label. */
@Composable
fun SeqStatusDot(status: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot colour and the label both come from the same status string, so the two always
        // describe the same status.
        Box(Modifier.size(7.dp).background(SeqColors.sequenceDot(status), CircleShape))
        Text(SeqStatus.label(status), style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.8f)))
    }
}

/** The icon tile for one step kind. */
@Composable
fun SeqStepIcon(type: String, size: Dp = 28.dp) {
    // A filled squircle with a glyph scaled to `fraction` of the tile.
    @Composable
    fun tile(fill: Color, tint: Color, fraction: Float, content: @Composable (Dp, Color) -> Unit) {
        // The corner radius scales with the tile. At the default 28 dp the corner is 8.4 dp, and a
        // 0.5 fraction gives a 14 dp glyph.
        Box(Modifier.size(size).background(fill, ContinuousShape(size * 0.3f)), Alignment.Center) {
            content(size * fraction, tint)
        }
    }

    // These two brand colours fill the tiles for the LinkedIn video and voice-note steps and the
    // WhatsApp voice-note and video steps.
    val linkedInBlue = Color(0xFF0A66C2)
    val whatsappGreen = Color(0xFF25D366)
    // Brand step kinds draw the brand icon at full size with no tile behind it, while kinds such
    // as delay or condition get a tinted squircle with a smaller glyph. Any unrecognised type
    // falls through to an oat tile with a check mark.
    when (type) {
        "linkedin_connect", "linkedin_message", "linkedin_inmail", "linkedin_post",
        "linkedin_post_react", "linkedin_post_comment", "linkedin_profile_view",
        "linkedin_withdraw" -> IconView(Icon.brandLinkedin, size)
        "linkedin_video" -> tile(linkedInBlue, Color.White, 0.5f) { s, c ->
            SqIcon("linkedin-video-camera", s, c)
        }
        "linkedin_voice_note" -> tile(linkedInBlue, Color.White, 0.5f) { s, c ->
            SqIcon("linkedin-microphone", s, c)
        }
        "send_message" -> IconView(Icon.brandImessage, size)
        "send_whatsapp", "manual_whatsapp" -> IconView(Icon.brandWhatsapp, size)
        "send_sms" -> IconView(Icon.brandSms, size)
        "call" -> IconView(Icon.brandCall, size)
        "whatsapp_voice_note" -> tile(whatsappGreen, Color.White, 0.5f) { s, c ->
            IconView(Icon.mic, s, tint = c)
        }
        "whatsapp_video" -> tile(whatsappGreen, Color.White, 0.5f) { s, c ->
            SqIcon("whatsapp-video-camera", s, c)
        }
        "send_email", "manual_email" -> IconView(Icon.brandGmail, size)
        "reply_email", "manual_reply_email" -> IconView(Icon.brandGmail, size)
        "custom" -> tile(Color(0xFFC9B0C7), Color(0xFF5A3D5C), 0.5f) { s, c -> IconView(Icon.sparkles, s, tint = c) }
        "x_post" -> IconView(Icon.brandX, size)
        "x_post_reply" -> IconView(Icon.brandX, size)
        "x_post_repost" -> IconView(Icon.brandX, size)
        "x_post_like" -> IconView(Icon.brandX, size)
        "x_follow" -> IconView(Icon.brandX, size)
        "x_dm" -> IconView(Icon.brandX, size)
        "ai_step" -> tile(adaptive(0xF0EEE6L, 0x3F3D33L).current, Color(0xFFD97757), 0.55f) { s, c ->
            IconView(Icon.sparkles, s, tint = c)
        }
        "delay" -> tile(adaptive(0xF3F4F6L, 0x3A3834L).current, Color(0xFF6B7280), 0.5f) { s, c ->
            IconView(Icon.clock, s, tint = c)
        }
        "condition" -> tile(adaptive(0xFFF7EDL, 0x4A3424L).current, Color(0xFFF97316), 0.5f) { s, c ->
            IconView(Icon.filter, s, tint = c)
        }
        "reddit_post" -> IconView(Icon.brandReddit, size)
        "reddit_comment" -> IconView(Icon.brandReddit, size)
        "reddit_dm" -> IconView(Icon.brandReddit, size)
        "reddit_upvote" -> IconView(Icon.brandReddit, size)
        else -> tile(Palette.oat, Palette.ink, 0.5f) { s, c -> IconView(Icon.check, s, tint = c) }
    }
}

/** The monochrome picker glyph for a step kind. */
internal fun seqPickerIcon(type: String): Icon? {
    // A missing config makes channel null, which lands in the else branch, so ai_step, delay,
    // condition and custom still get a glyph without a config; any other unconfigured type returns
    // null, which callers must handle.
    val config = SeqSteps.config(type)
    // Within a channel the suffix decides the glyph. If "linkedin_voice_note" has channel
    // linkedin, it gets the mic, while a type ending in "video" gets the video glyph. On the phone
    // channel, anything other than call or send_message shows the SMS brand.
    return when (config?.channel) {
        "linkedin" -> if (type.endsWith("voice_note")) Icon.mic else if (type.endsWith("video")) Icon.video else Icon.brandLinkedin
        "whatsapp" -> if (type.endsWith("voice_note")) Icon.mic else if (type.endsWith("video")) Icon.video else Icon.brandWhatsapp
        "phone" -> if (type == "call") Icon.brandCall else if (type == "send_message") Icon.brandImessage else Icon.brandSms
        "email" -> Icon.brandGmail
        "reddit" -> Icon.brandReddit
        "x" -> Icon.brandX
        else -> when (type) {
            "ai_step" -> Icon.sparkles
            "delay" -> Icon.clock
            "condition" -> Icon.filter
            "custom" -> Icon.check
            else -> null
        }
    }
}

/** A sequence's icon tile (squircle): remote image, custom image on the sequence colour,
 *  bundled glyph, or the default sequences icon. */
@Composable
fun SeqSequenceIcon(iconURL: String?, iconName: String?, colorHex: String?, size: Dp = 36.dp) {
    // The same shape serves both clip and border, so the hairline follows the rounded corners
    // exactly.
    val tile = ContinuousShape(size * 0.3f)
    Box(
        modifier = Modifier.size(size)
            .clip(tile)
            .border(0.5.dp, Palette.ink.copy(alpha = 0.08f), tile),
        contentAlignment = Alignment.Center,
    ) {
        // The branches are tried in priority order: remote URL, then a "custom:" image, then a
        // bundled glyph, then the default sequences icon.
        when {
            // isNullOrEmpty means an empty URL counts as absent. The oat box sits beneath the
            // image and shows wherever the image does not cover it.
            !iconURL.isNullOrEmpty() -> {
                Box(Modifier.fillMaxSize().background(Palette.oat))
                RemoteImage(iconURL, Modifier.fillMaxSize())
            }
            // The text after the "custom:" prefix becomes the RemoteImage source. It is drawn
            // fitted and tinted white at 55% of the tile (19.8 dp on a 36 dp tile), over the
            // sequence colour.
            iconName != null && iconName.startsWith("custom:") -> {
                Box(Modifier.fillMaxSize().background(SeqColors.hex(colorHex)))
                RemoteImage(
                    iconName.drop("custom:".length), Modifier.size(size * 0.55f),
                    scale = ContentScale.Fit, tint = Color.White,
                )
            }
            // Two checks must pass: the name must be in sequenceIconKeys, and the asset must
            // exist. For "rocket" that asset is "ui-sq-seq-rocket". A name outside the set uses
            // the default icon even if a matching asset exists.
            iconName != null && sequenceIconKeys.contains(iconName) && sqGlyph("seq-$iconName") != null -> {
                Box(Modifier.fillMaxSize().background(SeqColors.hex(colorHex)))
                SqIcon("seq-$iconName", size * 0.5f, Color.White)
            }
            else -> {
                // This fallback ignores colorHex and always shows the neutral oat tile with a
                // faded sequences glyph.
                Box(Modifier.fillMaxSize().background(Palette.oat))
                IconView(Icon.navSequences, size * 0.5f, tint = Palette.ink.copy(alpha = 0.55f))
            }
        }
    }
}

/** The Sequencer card surface. */
@Composable
fun SeqCard(
    modifier: Modifier = Modifier,
    padding: Dp = 14.dp,
    fill: Color = Palette.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The modifier order matters. Clip comes before background so the fill follows the corners,
    // the border is drawn over the fill, and padding comes last so the content sits inside the
    // border.
    val shape = ContinuousShape(18.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(fill)
            .border(0.5.dp, Palette.hairline, shape)
            .padding(padding),
    ) { content() }
}

/** Backdrop caption — uppercase, tracked wide. */
@Composable
fun SeqCaption(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased at render time, so callers can pass any casing.
    Text(
        text.uppercase(), modifier,
        style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.6.sp),
    )
}

/** A hairline rule, optionally inset from the leading edge. */
@Composable
fun SeqDivider(inset: Dp = 0.dp) {
    // Padding comes before fillMaxWidth, so the inset shortens the 0.5 dp rule from the start edge
    // rather than shifting it off the end.
    Box(
        Modifier.padding(start = inset).fillMaxWidth().height(0.5.dp).background(Palette.hairline),
    )
}

/** Small capsule badge with an optional leading colour dot. */
@Composable
fun SeqPill(text: String, dot: Color? = null, fill: Color = Palette.chipFill) {
    // A fixed 22 dp height with single-line, ellipsised text keeps every pill the same height
    // however long the label is.
    Row(
        modifier = Modifier.height(22.dp).clip(Capsule).background(fill)
            .border(1.dp, Palette.chipBorder, Capsule).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no dot, the child is left out entirely, and spacedBy only spaces children that are
        // present, so no gap is reserved.
        if (dot != null) Box(Modifier.size(6.dp).background(dot, CircleShape))
        Text(
            text, style = Type.sans(11.5.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
    }
}

/** A tag pill with the tag's colour dot and an optional remove button. */
@Composable
fun SeqTagBadge(tag: SeqTag, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.height(22.dp).clip(Capsule).background(Palette.chipFill)
            .border(1.dp, Palette.chipBorder, Capsule).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot colour comes from SeqColors.hex called with the tag's colour and 0x6366F1L.
        // Unlike SeqPill, the tag name has no ellipsis overflow.
        Box(Modifier.size(6.dp).background(SeqColors.hex(tag.color, 0x6366F1L), CircleShape))
        Text(
            tag.name, style = Type.sans(11.5.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            maxLines = 1, softWrap = false,
        )
        // The remove button appears only when onClick is supplied. The light haptic fires before
        // the callback runs.
        if (onClick != null) {
            Box(Modifier.tap { Haptic.light(); onClick() }) {
                IconView(Icon.x, 10.dp, tint = Palette.secondary)
            }
        }
    }
}

/** Intent pill for a replied thread's inline badge row. `null` and
 *  `unclear` render nothing. */
@Composable
fun SeqIntentPill(intent: String?) {
    // Returning early from a composable emits nothing, so these intents leave no gap in the badge
    // row.
    if (intent == null || intent == "unclear") return
    // An intent with no entry in intentLabels also renders nothing rather than showing a raw key.
    val label = SeqStates.intentLabels[intent] ?: return
    // isPositive is checked first, so an intent it accepts is green even if it is also listed
    // below. Only not_interested and opt_out are red, and every other labelled intent is muted.
    val colour = when {
        SeqStates.isPositive(intent) -> SeqColors.success
        intent == "not_interested" || intent == "opt_out" -> Palette.danger
        else -> SeqColors.muted
    }
    SeqPill(label, colour)
}

/** Informational "Away until …" badge for an enrollment's away window. */
@Composable
fun SeqAwayPill(e: SeqEnrollment) {
    // The elvis return sits inside the string template. When awayUntil gives null, the function
    // returns before SeqPill is called, so no pill appears.
    SeqPill("Away until ${SeqDate.shortDay(SeqStates.awayUntil(e) ?: return)}", SeqColors.muted)
}

/** Capsule segmented control. Selected pill is `searchFill`, unselected is clear.
    `compact = true` gives a 28 dp / 12 sp row instead of 32 dp / 14 sp. */
@Composable
fun <T> SeqSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    compact: Boolean = false,
    onSelect: (T) -> Unit,
) {
    // The outer capsule, with 3 dp padding, makes a track around the segments, and the selected
    // segment's searchFill stands out against tabActive.
    Row(
        modifier = Modifier.clip(Capsule).background(Palette.tabActive)
            .border(1.dp, Palette.chipBorder, Capsule).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val height = if (compact) 28.dp else 32.dp
        val hPad = if (compact) 11.dp else 14.dp
        val textSize = if (compact) 12.sp else 14.sp
        for ((value, label) in options) {
            // Selection uses ==, so T needs meaningful equality. If selected matches no option,
            // nothing is highlighted, and duplicate values would all be highlighted.
            val on = value == selected
            // A tap only reports the value through onSelect. The highlight moves once the caller
            // passes the new value back as selected.
            Box(
                modifier = Modifier.height(height).clip(Capsule)
                    .background(if (on) Palette.searchFill else Color.Transparent)
                    .tap(pressScale = 1f) { Haptic.selection(); onSelect(value) }
                    .padding(horizontal = hPad),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = Type.sans(
                        textSize, if (on) FontWeight.SemiBold else FontWeight.Medium,
                        if (on) Palette.ink else Palette.ink.copy(alpha = 0.55f),
                    ),
                    softWrap = false, maxLines = 1,
                )
            }
        }
    }
}

/** Sequencer search pill. */
@Composable
fun SeqSearchField(
    placeholder: String,
    text: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onChange: (String) -> Unit,
) {
    // The 40 dp height matches SeqFiltersButton, so the two line up when placed side by side.
    Row(
        modifier = modifier.height(40.dp).searchPill().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconView(Icon.search, 16.dp, tint = Palette.secondary)
        // weight(1f) gives the field all remaining width, which pushes the clear button to the
        // trailing edge. Because autoFocus is false, focus comes only through the caller's
        // focusRequester.
        PlainField(
            text, onChange, placeholder, modifier = Modifier.weight(1f), style = Type.sans(15.sp),
            autoFocus = false, focusRequester = focusRequester,
        )
        // The clear button exists only while there is text. It sends "" through onChange, so the
        // caller's state is what actually clears.
        if (text.isNotEmpty()) {
            Box(Modifier.tap { onChange("") }) {
                IconView(Icon.x, 14.dp, tint = Palette.secondary)
            }
        }
    }
}

/** Sequencer filter pill with optional count badge. */
@Composable
fun SeqFiltersButton(count: Int = 0, onClick: () -> Unit) {
    Row(
        modifier = Modifier.height(40.dp).clip(Capsule).background(Palette.card)
            .border(1.dp, Palette.hairline, Capsule)
            .tap { onClick() }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SqIcon("sliders-horizontal", 15.dp)
        // The badge is hidden for zero and for any negative count, leaving just the sliders glyph.
        if (count > 0) {
            Box(
                Modifier.height(18.dp).background(Palette.ink.copy(alpha = 0.10f), Capsule).padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("$count", style = Type.sans(11.sp, FontWeight.Medium, Palette.ink))
            }
        }
    }
}

/** Sequencer filter chip with an optional colour dot. */
@Composable
fun SeqFilterChip(title: String, selected: Boolean, dot: Color? = null, onClick: () -> Unit) {
    // Selected: accent tint with accent border; unselected: searchFill with searchBorder.
    val fill = if (selected) Palette.accent.copy(alpha = 0.35f) else Palette.searchFill
    // The border colour follows the same selected switch as the fill, so both change together.
    val stroke = if (selected) Palette.accent else Palette.searchBorder
    Row(
        modifier = Modifier.height(34.dp).clip(Capsule).background(fill).border(1.dp, stroke, Capsule)
            .tap { Haptic.selection(); onClick() }.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This dot is 8 dp, larger than the 6 dp dots in the smaller pills, to match the taller 34
        // dp chip.
        if (dot != null) Box(Modifier.size(8.dp).background(dot, CircleShape))
        Text(title, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    }
}

/** A glyph centred in a squircle tile (corner radius 0.3 × size). */
@Composable
fun GlyphTile(size: Dp = 34.dp, fill: Color = Palette.oat, content: @Composable () -> Unit) {
    // The corner ratio of 0.3 × size matches the tiles in SeqStepIcon and SeqSequenceIcon. At the
    // default 34 dp that gives a 10.2 dp corner.
    Box(Modifier.size(size).background(fill, ContinuousShape(size * 0.3f)), Alignment.Center) { content() }
}

/** A fixed horizontal gap. */
@Composable
fun SeqGap(width: Dp) {
    // Only the width is set, so in a Row this adds horizontal space without adding height.
    Box(Modifier.width(width))
}
