package company.thetool.everything.features.brief

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard

//
//  BriefParts.kt
//  The morning brief's building blocks: the brief section header, the editorial card
//  paper, channel/source glyphs, the evidence rows, the reference chips (people ·
//  companies · deals), and the quiet inline buttons.
//

/**
 * Section header — small tracked-caps label, optionally with an inline meta control.
 */
@Composable
fun BriefSection(
    label: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The gutter padding is applied here, so callers pass content without horizontal insets; the
    // 26dp top padding separates stacked sections.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Metrics.gutter)
            .padding(top = 26.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weighted Spacer comes after the actions, so the actions sit right beside the label
        // and the leftover width is pushed to the row's end.
        Row(
            modifier = Modifier.padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The label is uppercased at render time, so callers pass normal case; 1.43sp tracking
            // on 11sp type is about 0.13em.
            Text(
                text = label.uppercase(),
                style = Type.sans(
                    size = 11.sp,
                    weight = FontWeight.SemiBold,
                    color = Palette.ink.copy(alpha = 0.60f),
                ).copy(letterSpacing = 1.43.sp),
            )
            // Actions run in RowScope, so they can use weight or align against the label.
            actions()
            Spacer(Modifier.weight(1f))
        }
        // Content shares the column's 10dp spacing, which also sets the gap below the header row.
        content()
    }
}

/** [BriefSection] under the name the list items pass: a section titled [title]. */
@Composable
fun BriefSection(title: String, content: @Composable ColumnScope.() -> Unit) = BriefSection(label = title, content = content)

/** The editorial card paper around a cluster. */
@Composable
fun BriefCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // webCard(padding) supplies the surface and inner padding; the Column only stacks content
    // top-start.
    Column(
        modifier = modifier.webCard(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * The channel / calendar glyph for an item or card meta line.
 */
@Composable
fun ChannelGlyph(
    channel: String,
    size: Dp = 15.dp,
) {
    // The fixed square keeps every branch the same footprint, so rows of mixed channels stay
    // aligned.
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
        // Only the exact lowercase strings "calendar" and "records" are drawn here; anything else
        // goes to channelIcon. For a 15dp glyph, the records icon is 13.8dp.
        when (channel) {
            "calendar" -> CalendarDateTile(size = size)
            "records" -> IconView(Icon.navCompanies, size * 0.92f, tint = Palette.ink.copy(alpha = 0.65f))

            else -> IconView(channelIcon(channel), size)
        }
    }
}

/**
 * This is a pure string-to-icon lookup; a null channel falls to the else branch.
 */
fun channelIcon(channel: String?): Icon {
    return when (channel) {
        // Every known channel → its brand logomark, the Gmail mark for any other source.
        "whatsapp" -> Icon.brandWhatsapp
        "linkedin" -> Icon.brandLinkedin
        "slack" -> Icon.brandSlack
        "chat" -> Icon.brandChat
        "sms" -> Icon.brandSms
        "x" -> Icon.brandX
        "imessage" -> Icon.brandImessage
        "reddit" -> Icon.brandReddit
        else -> Icon.brandGmail
    }
}

/** The calendar source: a date tile (accent band + today's number), drawn in code. */
@Composable
fun CalendarDateTile(size: Dp = 15.dp) {
    // The corner scales with the tile: 15dp gives a 3.9dp radius.
    val corner = size * 0.26f
    // The clip and border use the same shape, so the hairline follows the rounded edge and the
    // accent band is clipped to it.
    Column(
        modifier = Modifier
            .size(size)
            .clip(ContinuousShape(corner))
            .border(0.5.dp, Color.Black.copy(alpha = 0.08f), ContinuousShape(corner)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The accent band takes 30% of the height: 4.5dp on a 15dp tile.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(size * 0.30f)
                .background(Color(0xFFEB4D45)),
        )
        // weight(1f) gives the white area the rest of the height, 10.5dp on a 15dp tile.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // The day is read from LocalDate.now() in the system default zone during composition,
            // so it changes only when this recomposes. The type is half the tile's dp value taken
            // as sp, so a 15dp tile gets 7.5sp, which still grows with the user's font scale.
            Text(
                text = java.time.LocalDate
                    .now()
                    .dayOfMonth
                    .toString(),
                style = Type.sans(
                    size = (size.value * 0.50f).sp,
                    weight = FontWeight.SemiBold,
                    color = Color(0xFF333333),
                ),
            )
        }
    }
}

/** The evidence lines — icon · signal · trailing time, one per item. */
@Composable
fun EvidenceRow(evidence: List<BriefEvidence>) {
    // For an empty list nothing is emitted, not even the 8dp top padding.
    if (evidence.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // There is one row per entry with no de-duplication, unlike SourceStack.
        evidence.forEach { ev ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A 14dp glyph keeps each line close to the 11sp text height.
                ChannelGlyph(ev.channel, size = 14.dp)
                // The label takes the weighted width and a single line, so a long label is cut off
                // while the optional time keeps its room.
                Text(
                    text = ev.label,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = Type.sans(size = 11.sp, color = Palette.ink.copy(alpha = 0.62f)),
                )
                // The time is optional; it is capped at 76dp, wraps to at most two lines, and is
                // end-aligned so it hugs the row's edge.
                ev.`when`?.let {
                    Text(
                        text = it,
                        modifier = Modifier.widthIn(max = 76.dp),
                        softWrap = true,
                        maxLines = 2,
                        style = Type.sans(size = 11.sp, color = Palette.ink.copy(alpha = 0.45f)),
                        textAlign = androidx.compose.ui.text.style.TextAlign.End,
                    )
                }
            }
        }
    }
}

/** The overlapping source stack for a card header — one tile per channel, later tiles
 * tucked under earlier ones. */
@Composable
fun SourceStack(
    evidence: List<BriefEvidence>,
    tileColor: Color = Palette.ground,
) {
    // distinctBy keeps the first entry per channel in list order: [gmail, slack, gmail] becomes
    // gmail, slack.
    val sources = evidence.distinctBy { it.channel }
    Row(
        modifier = Modifier.semanticsLabel("Sources"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile shifts 8dp further left per index (i=2 gives -16dp), and zIndex falls with the
        // index, so the first tile draws on top. offset does not change measured size, so the Row
        // still reserves each tile's full width.
        sources.forEachIndexed { i, ev ->
            Box(
                modifier = Modifier
                    .offset(x = (-8 * i).dp)
                    .zIndex((sources.size - i).toFloat())
                    .clip(ContinuousShape(7.dp))
                    .background(tileColor)
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A 19dp glyph plus 2dp padding gives a 23dp tile.
                ChannelGlyph(ev.channel, size = 19.dp)
            }
        }
    }
}

/**
 * The reference chips under a card's content — people · companies · deals, each
 * opening its screen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RefChips(
    refs: BriefRefs,
    index: BriefRefIndex,
    modifier: Modifier = Modifier,
    leading: List<@Composable () -> Unit> = emptyList(),
    trailing: (@Composable () -> Unit)? = null,
) {
    val nav = LocalNav.current
    // Each optional id is looked up in its index map; a null id or an unknown key yields null, and
    // that chip is left out.
    val person = refs.contactId
        ?.let { index.people[it] }
    val company = refs.companyId
        ?.let { index.companies[it] }
    val deal = refs.dealId
        ?.let { index.deals[it] }
    // When there is nothing at all to show, no FlowRow is emitted, so no empty row takes up space.
    if (person == null && company == null && deal == null && trailing == null && leading.isEmpty()) return
    // FlowRow wraps chips onto further lines, with 6dp gaps in both directions.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The order is fixed: leading slots, person, company, deal, then trailing.
        leading.forEach { it() }
        // The route is the literal prefix plus the id. The face uses the first name, or the full
        // name when the first name is empty.
        person?.let { p ->
            BriefChip(
                label = p.name,
                onClick = { nav.open("/people/" + p.id) },
                face = { PersonGlyph(name = p.firstName.ifEmpty { p.name }, size = 14.dp) },
            )
        }
        company?.let { c ->
            BriefChip(
                label = c.name,
                onClick = { nav.open("/companies/" + c.id) },
                face = { CompanyLogo(name = c.name, domain = null, size = 14.dp, logoUrl = c.logoUrl) },
            )
        }
        deal?.let { d ->
            BriefChip(
                label = d.name,
                onClick = { nav.open("/deals/" + d.id) },
                face = { IconView(Icon.navDeals, 14.dp) },
            )
        }
        // The trailing slot sits in a 30dp-high box so it lines up vertically with the chips.
        trailing?.let {
            Box(modifier = Modifier
                .height(30.dp)
                .padding(start = 4.dp), contentAlignment = Alignment.CenterStart) {
                it()
            }
        }
    }
}

/** A tappable reference chip: face · name, chip-surface fill, 30dp. */
@Composable
fun BriefChip(
    label: String,
    onClick: (() -> Unit)?,
    face: @Composable () -> Unit,
) {
    // The accessibility label "Open …" is set even when onClick is null and the chip is not
    // tappable.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(capsule)
            .background(Adaptive.current(BriefInk.muted).copy(alpha = 0.6f))
            .border(1.dp, Palette.hairline.copy(alpha = 0.5f), capsule)
            .then(if (onClick != null) Modifier.tap(onClick = onClick) else Modifier)
            .padding(start = 5.dp, end = 9.dp)
            .semanticsLabel("Open $label"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        face()
        // Labels over 28 characters become the first 26 plus an ellipsis: 30 characters show as
        // 27. Exactly 28 stays whole.
        Text(
            text = if (label.length > 28) label.take(26) + "…" else label,
            maxLines = 1,
            style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.78f)),
        )
    }
}

/** The dark filled sticker button. */
@Composable
fun StickerButton(
    title: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so it can set width or position but the 30dp height and
    // capsule still apply.
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(capsule)
            .background(Palette.ink)
            .tap(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = Type.sans(12.sp, FontWeight.Medium, Palette.onInk))
    }
}

/**
 * The quiet ground chip — a chip-surface pill with ground fill + hairline, 30dp.
 */
@Composable
fun QuietButton(
    title: String,
    onClick: () -> Unit,
) {
    // With no modifier parameter, the width is always the text plus 16dp on each side.
    Box(
        modifier = Modifier
            .height(30.dp)
            .clip(capsule)
            .background(Palette.ground)
            .border(1.dp, Palette.hairline, capsule)
            .tap(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.8f)))
    }
}

/** The brief page's control pill, card-grounded with a hairline edge. The height
 * stays fixed; the caller sets the width.
 */
@Composable
fun BriefPill(
    title: String,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Padding comes after tap, so the 11dp edges are part of the touch area.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(capsule)
            .background(Palette.card)
            .border(1.dp, Palette.hairline, capsule)
            .tap(onClick = onClick)
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional content, such as an icon, is placed before the title with a 6dp gap.
        content?.invoke()
        Text(title, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.78f)))
    }
}

/**
 * A todo checkbox with three marks: hollow dashed ring = to do, accent fill + white
 * check = done, accent ring over a tinted fill = in progress.
 */
@Composable
fun BriefCheckbox(
    state: BriefTodoState,
    diameter: Dp = 20.dp,
) {
    val accent = Palette.accent
    val muted = Palette.ink.copy(alpha = 0.4f)
    Box(modifier = Modifier.size(diameter), contentAlignment = Alignment.Center) {
        // Any state other than Done or InProgress draws the to-do ring.
        when (state) {
            BriefTodoState.Done -> {
                Box(modifier = Modifier
                    .size(diameter)
                    .background(accent, CircleShape))
                // The check is 60% of the diameter: 12dp for the default 20dp.
                IconView(Icon.check, diameter * 0.6f, tint = Color.White)
            }

            BriefTodoState.InProgress ->
                Canvas(modifier = Modifier.size(diameter)) {
                    drawCircle(color = accent.copy(alpha = 0.22f))
                    // The stroke is centred on the radius, so a 1dp inset with a 2dp stroke keeps
                    // the ring inside the box: at 20dp, the radius is 9dp and the stroke spans
                    // 8–10dp.
                    drawCircle(color = accent, radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(width = 2.dp.toPx()))
                }

            else ->
                Canvas(modifier = Modifier.size(diameter)) {
                    // A 0.7dp inset is half the 1.4dp stroke, so the dashed ring's outer edge
                    // meets the bounds; dashes are 2.6dp on, 2.4dp off.
                    drawCircle(
                        color = muted,
                        radius = size.minDimension / 2 - 0.7.dp.toPx(),
                        style = Stroke(
                            width = 1.4.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.6.dp.toPx(), 2.4.dp.toPx())),
                        ),
                    )
                }
        }
    }
}

/** A progress dot: done = accent fill + white check, partial = ring + pie slice
 * `progress`, otherwise a hollow dashed ring. */
@Composable
fun PieDot(
    done: Boolean,
    partial: Boolean,
    progress: Float,
    diameter: Dp = 17.dp,
) {
    val accent = Palette.accent
    val ground = Palette.ground
    val muted = Palette.ink.copy(alpha = 0.4f)
    Box(modifier = Modifier.size(diameter), contentAlignment = Alignment.Center) {
        // done takes precedence over partial when both are true.
        if (done) {
            Box(modifier = Modifier
                .size(diameter)
                .background(accent, CircleShape))
            // The check is a fixed 10dp whatever the diameter.
            IconView(Icon.check, 10.dp, tint = Color.White)
        } else if (partial) {
            Canvas(modifier = Modifier.size(diameter)) {
                // The ground fill makes the dot opaque over whatever lies behind it.
                drawCircle(color = ground)
                drawCircle(color = accent, radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(width = 2.dp.toPx()))
                // The slice starts at 12 o'clock and sweeps clockwise by 360×progress: 0.25 gives
                // 90°. progress is used as given, with no clamping. The 2dp inset on every side
                // keeps the slice inside the ring: a 17dp dot gives a 13dp square.
                drawArc(
                    color = accent,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = true,
                    topLeft = Offset(2.dp.toPx(), 2.dp.toPx()),
                    size = Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx()),
                )
            }
        } else {
            Canvas(modifier = Modifier.size(diameter)) {
                drawCircle(color = ground)
                // A 0.6dp inset, half the 1.2dp stroke, keeps the dashed ring flush with the edge.
                drawCircle(
                    color = muted,
                    radius = size.minDimension / 2 - 0.6.dp.toPx(),
                    style = Stroke(
                        width = 1.2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.4.dp.toPx(), 2.2.dp.toPx())),
                    ),
                )
            }
        }
    }
}

/** The workspace brand tile — the workspace's logo when the profile carries one, else
 * its letterform, with the domain taken from the signed-in e-mail.
 */
@Composable
fun WorkspaceMark(size: Dp = 14.dp) {
    // The profile is read once per composition; with no profile, the name is "Work" and there is
    // no domain or logo.
    val profile = AppSession.profile.value
    val name: String = profile?.workspaceName ?: "Work"
    val logoUrl: String? = profile?.workspaceLogoUrl
    CompanyLogo(name = name, domain = profile?.email?.substringAfter('@', ""), size = size, logoUrl = logoUrl)
}
