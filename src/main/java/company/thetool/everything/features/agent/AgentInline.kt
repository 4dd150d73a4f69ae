package company.thetool.everything.features.agent

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.RecordSquircle
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

// Renders agent messages with record chips, source citations and inline markdown
// (links, code, bold / italic / strike).

/** Navigates to an in-app agent path (e.g. a record). Defaults to a no-op. */
val LocalAgentOpenPath = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Renders agent prose with tokens/citations/markdown. Pass [color] to match a
 *  bubble's ink (defaults to the document ink). */
@Composable
fun AgentInline(
    text: String,
    fontSize: Float = 16f,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
    // Extra line height; also the vertical gap between wrapped rows on the chip path.
    lineGap: Float = 5f,
    modifier: Modifier = Modifier,
) {
    // Parsing runs again only when the text changes; recompositions for colour or size reuse the
    // parsed nodes.
    val nodes = remember(text) { AgentInlineParser.parse(text) }
    AgentInlineNodes(nodes, fontSize, weight, color, lineGap, modifier)
}

/** Renders pre-parsed inline nodes. */
@Composable
fun AgentInlineNodes(
    nodes: List<AgentInlineNode>,
    fontSize: Float = 16f,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
    // Extra line height; also the vertical gap between wrapped rows on the chip path.
    lineGap: Float = 5f,
    modifier: Modifier = Modifier,
) {
    val ink = if (color == Color.Unspecified) Palette.ink else color
    val openPath = LocalAgentOpenPath.current
    val context = LocalContext.current
    val codeBg = Palette.ink.copy(alpha = 0.07f)
    // Line height is 1.25 × font size plus the gap. At the defaults this is 16 × 1.25 + 5 = 25sp.
    val style = Type.sans(fontSize.sp, weight, ink, (fontSize * 1.25f + lineGap).sp)

    // runCatching drops any exception from startActivity, such as when no app can open the URL, so
    // a bad link does nothing instead of crashing.
    fun openUrl(url: String) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

    // With chips, chips and single words go into a FlowRow so the prose wraps around them.
    if (nodes.any { it.isChip }) {
        // The 28dp minimum matches AgentPill's fixed 28dp height, so words and chips in the same
        // row share a height and centre on one line.
        val ref = Modifier.heightIn(min = 28.dp)

        // FlowRow wraps only between child boxes, so every chip and every word must be its own
        // child.
        FlowRow(modifier, verticalArrangement = Arrangement.spacedBy(lineGap.dp)) {
            for (node in nodes) {
                if (node.isChip) {
                    // Chip with a small trailing gap.
                    Box(ref.padding(horizontal = 1.dp).padding(end = (fontSize * 0.26f).dp), contentAlignment = Alignment.CenterStart) {
                        // The trailing gap is 0.26 × font size, which is about 4dp at 16sp, and
                        // matches the gap after words.
                        InlineChip(node)
                    }
                } else {
                    // Prose: split into word units so a long paragraph wraps across lines like normal text.
                    val text = attributed(listOf(node), fontSize, weight, ink, codeBg, openPath, remember<(String) -> Unit>(context) { ::openUrl })
                    // Splitting runs on the plain string. subSequence on the annotated string
                    // keeps each word's styles and links.
                    val s = text.text
                    var i = 0
                    // Whitespace is never rendered. The space between words comes only from end
                    // padding, and leading whitespace in a node is skipped.
                    while (i < s.length) {
                        while (i < s.length && s[i].isWhitespace()) i++
                        var j = i
                        while (j < s.length && !s[j].isWhitespace()) j++
                        if (i >= j) break
                        // A word gets the gap whenever any character follows it, including
                        // trailing whitespace. That gives the gap before the next node.
                        val nextWord = j < s.length
                        // Words followed by more text get a trailing gap.
                        Box(ref, contentAlignment = Alignment.CenterStart) {
                            // One line with no soft wrap keeps each word whole. Wrapping happens
                            // between boxes in the FlowRow.
                            Text(text.subSequence(i, j), style = style, softWrap = false, maxLines = 1,
                                modifier = Modifier.padding(end = if (nextWord) (fontSize * 0.26f).dp else 0.dp))
                        }
                        i = j
                    }
                }
            }
        }
        // The chip layout is complete here; the single Text below is only used when there are no
        // chips.
        return
    }

    val row = modifier
    // Without chips, the whole message is one Text, so it wraps and selects like normal text.
    val annotated = attributed(nodes, fontSize, weight, ink, codeBg, openPath, remember<(String) -> Unit>(context) { ::openUrl })
    Text(
        text = annotated,
        modifier = row,
        style = style,
    )
}

@Composable
private fun InlineChip(node: AgentInlineNode) = when (node) {
    is AgentInlineNode.Record -> AgentRecordChip(node.kind, node.id, node.label)
    is AgentInlineNode.Field -> AgentFieldChip(node.kind, node.id, node.field, node.label)
    is AgentInlineNode.Source -> AgentSourceChip(node.ref)
    is AgentInlineNode.Sources -> AgentSourceStack(node.refs)
    else -> Unit
}

/** SpanStyle for one prose run, layering bold/italic/strike over the given color. */
private fun spanFor(weight: FontWeight, color: Color, st: AgentTextStyle) = SpanStyle(
    color = color,
    fontWeight = if (st.bold) FontWeight.SemiBold else weight,
    fontStyle = if (st.italic) FontStyle.Italic else FontStyle.Normal,
    textDecoration = if (st.strike) TextDecoration.LineThrough else null,
)

/** Builds one annotated string for the given nodes: styled prose and code plus clickable links. */
private fun attributed(
    nodes: List<AgentInlineNode>,
    size: Float,
    weight: FontWeight,
    ink: Color,
    codeBg: Color,
    openPath: (String) -> Unit,
    openUrl: (String) -> Unit,
) = buildAnnotatedString {
    // Record, field and citation nodes have text fallbacks here, so any node list can be flattened
    // into a string.
    for (node in nodes) when (node) {
        is AgentInlineNode.Text -> withStyle(spanFor(weight, ink, node.style)) { append(node.text) }
        is AgentInlineNode.Code -> withStyle(
            SpanStyle(fontFamily = FontFamily.Monospace, fontSize = (size * 0.85f).sp, color = ink, background = codeBg),
        ) { append(node.text) }
        is AgentInlineNode.InternalLink -> withLink(
            LinkAnnotation.Clickable(
                tag = node.path,
                styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
                linkInteractionListener = {
                    // Click → resolve the internal path in-app (e.g. a record).
                    openPath(node.path)
                },
            ),
        ) { withStyle(spanFor(weight, ink, node.style)) { append(node.label) } }
        is AgentInlineNode.Record -> withStyle(spanFor(weight, ink, AgentTextStyle())) { append(node.label) }
        is AgentInlineNode.Field -> withStyle(spanFor(weight, ink, AgentTextStyle())) { append(node.label) }
        is AgentInlineNode.Source -> withLink(
            LinkAnnotation.Clickable(
                tag = node.ref.href,
                linkInteractionListener = {
                    // Click → open the citation's source URL.
                    openUrl(node.ref.href)
                },
            ),
        ) { withStyle(SpanStyle(color = ink)) { append(node.ref.name) } }
        is AgentInlineNode.Sources -> {
            // Each source becomes its own link. Names are appended with no separator between them.
            for (source in node.refs) {
                withLink(
                    LinkAnnotation.Clickable(source.href) {
                        openUrl(source.href)
                    },
                ) { append(source.name) }
            }
        }
    }
}

// Light/dark colours for the chips and record marks.
val chipOnOat = adaptive(0xFFFFFF, 0x2A2725); val chipOnOatBorder = adaptive(0xE6E2DD, 0x3A3735)
val recordMuted = adaptive(0x8A867E, 0x9A968D); val recordMutedFill = adaptive(0xEDEAE1, 0x34322F)
val recordBorder = adaptive(0xE6E2DD, 0x353230); val recordCard = adaptive(0xFFFFFF, 0x1F1C1B)

/** Capsule shell shared by the inline chips; tappable when [onClick] is set. */
@Composable private fun AgentPill(compact: Boolean = true, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Pills without onClick get no tap handling, so taps pass through.
    val tap = if (onClick != null) Modifier.tap { onClick() } else Modifier
    Row(
        Modifier.height(28.dp).clip(capsule).background(chipOnOat.current, capsule).border(1.dp, chipOnOatBorder.current, capsule).then(tap)
            .padding(start = if (compact) 6.dp else 9.dp, end = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** Pill label text — capped + ellipsized so a long source title can't blow out the chip. */
@Composable private fun pillText(text: String, maxWidth: Int = 220) {
    // Labels are capped at 220dp by default and end in an ellipsis past that.
    Text(text, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.80f)), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = maxWidth.dp))
}

/** Up to two initials for a record chip's no-image fallback (names/titles). */
fun chipInitials(text: String): String =
    text.split(Regex("\\s+")).filter { it.firstOrNull()?.isLetterOrDigit() == true }.take(2)
        .map { it.first().uppercase() }.joinToString("")

/** Small squircle tile showing initials, the no-image fallback mark. */
@Composable private fun InitialsTile(initials: String, size: Int = 18) {
    Box(Modifier.size(size.dp).clip(RecordSquircle).background(recordMutedFill.current), contentAlignment = Alignment.Center) {
        Text(initials, style = Type.sans(8.sp, FontWeight.SemiBold, recordMuted.current))
    }
}

/** Record reference chip. Shows the cached record's label and image once resolved, else [label];
 *  tapping opens the record. */
@Composable
fun AgentRecordChip(kind: String, id: String, label: String) {
    // Cache entries are keyed as "kind:id". A resolved label takes precedence over the label from
    // the message.
    val record = AgentRecordCache.resolved["$kind:$id"]
    val display = record?.label ?: label
    val open = LocalAgentOpenPath.current
    // Ask the cache to resolve this record.
    LaunchedEffect(kind, id) { AgentRecordCache.request(kind, id) }
    // The remember keys keep the click lambda stable until the path source, kind or id changes.
    // The path is "/kind/id".
    AgentPill(compact = false, onClick = remember(open, kind, id) { { open("/$kind/$id") } }) {
        when (kind) {
            // Companies and deals: logo when an image or domain is known, else initials.
            "companies", "deals" -> if (record?.imageURL != null || record?.domain != null) CompanyLogo(display, record?.domain, 18.dp, record?.imageURL) else InitialsTile(chipInitials(display))
            // People and contacts: avatar with photo or initials.
            "people", "contacts" -> Avatar(display, size = 18.dp, imageUrl = record?.imageURL)
            else -> InitialsTile(chipInitials(display))
        }
        pillText(display)
    }
}

/** Source citation pill: the site's mark and title; tapping opens the source URL. */
@Composable
fun AgentSourceChip(source: AgentSourceRef) {
    val context = LocalContext.current
    // A URL that cannot be opened is ignored instead of crashing.
    AgentPill(compact = false, onClick = remember<() -> Unit>(source, context) { { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.href))) } } }) {
        AgentSourceMark(source.domain, 17)
        pillText(source.name)
    }
}

/** The mark for a source reference: the site's favicon over a letter fallback, or a globe when there is no domain. */
@Composable
fun AgentSourceMark(domain: String?, size: Int = 18) {
    Box(Modifier.size(size.dp).clip(RecordSquircle).background(Color.White).border(0.5.dp, chipOnOatBorder.current, RecordSquircle), contentAlignment = Alignment.Center) {
        // Box children are drawn in order, so the favicon covers the initial once it loads.
        if (domain != null) {
            // Initial behind the favicon, visible while it loads or if it fails.
            Text(domain.take(1).uppercase(), style = Type.sans((size * 0.5f).sp, FontWeight.SemiBold, recordMuted.current))
            // Favicon on top.
            RemoteImage("https://www.google.com/s2/favicons?domain=${apex(domain)}&sz=64", modifier = Modifier.size(size.dp), backgroundColor = Color.White)
        } else {
            // No domain: globe icon.
            IconView(icon = Icon.globe, size = (size * 0.55f).dp, tint = recordMuted.current)
        }
    }
}

/** The registrable apex of a domain for the favicon lookup; a few known two-label suffixes such as "co.uk"
 *  keep three labels. */
fun apex(domain: String): String {
    val parts = domain.split('.')
    // Names with one or two labels are already an apex and are returned unchanged.
    if (parts.size <= 2) return domain
    val two = setOf("co.uk", "com.au", "co.il", "co.jp", "com.br", "co.nz", "org.uk")
    val last2 = parts.takeLast(2).joinToString(".")
    return if (last2 in two) parts.takeLast(3).joinToString(".") else last2
}

/** Overlapping source marks; tapping opens a menu listing each source by name. */
@Composable
fun AgentSourceStack(sources: List<AgentSourceRef>) {
    val context = LocalContext.current
    val ground = Palette.sidebar
    GlassMenu(
        trigger = {
            // Each 18dp mark steps 14dp right; earlier marks sit on top, each in a 1.5dp ring of the ground colour.
            Box(Modifier.width(((sources.size - 1) * 14 + 21).dp).height(28.dp), contentAlignment = Alignment.CenterStart) {
                // The row is (n − 1) × 14 + 21dp wide: the last mark starts at (n − 1) × 14 and is
                // 18dp plus a 1.5dp ring on each side. For 3 sources that is 49dp. A higher zIndex
                // for lower indices puts the first source on top.
                sources.forEachIndexed { i, s ->
                    Box(Modifier.offset(x = (i * 14).dp).zIndex((sources.size - i).toFloat()).clip(RecordSquircle).background(ground).padding(1.5.dp), contentAlignment = Alignment.TopStart) { AgentSourceMark(s.domain, 18) }
                }
            }
        },
        content = {
            for (s in sources) item(s.name) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.href))) } }
        },
    )
}

/** Field reference chip (contact status or deal stage) with a picker to change the value; other fields fall
 *  back to a record chip or plain text. */
@Composable
fun AgentFieldChip(kind: String, id: String, field: String, label: String) {
    // People and contacts status both save against the "contacts" table. Every other kind and field
    // pair has no picker.
    val spec = when ("$kind:$field") {
        "people:status", "contacts:status" -> AgentFieldChipSpec("contacts", "status", false)
        "deals:stage" -> AgentFieldChipSpec("deals", "stage", true)
        else -> null
    }
    // Locally picked value while it saves; the label dims while saving.
    val value = remember(label) { mutableStateOf(label) }
    val saving = remember { mutableStateOf(false) }
    val open = rememberFlag()
    LaunchedEffect(spec) { if (spec != null) AgentFieldOptions.load() }
    val options = spec?.let { if (it.stage) AgentFieldOptions.stages else AgentFieldOptions.statuses }
    val current = value.value
    // Matching ignores case and accepts either the option's value or its label.
    val opt = options?.firstOrNull { it.value.equals(current, true) || it.label.equals(current, true) }
    // No spec, no options, or a label that matches no option all fall back. Record kinds get a
    // record chip; anything else becomes plain 16sp text.
    if (spec == null || options == null || opt == null) {
        if (AgentRecordCache.isRecordKind(kind)) AgentRecordChip(kind, id, label)
        else Text(label, style = Type.sans(16.sp, color = Palette.ink))
        return
    }
    Box {
        AgentPill(compact = false, onClick = remember(open) { { open.value = true } }) {
            Box(Modifier.size(7.dp).background(AgentFieldOptions.dot(opt.color), CircleShape))
            Box(Modifier.alpha(if (saving.value) 0.6f else 1f)) { pillText(opt.label) }
        }
        // Dot colours are looked up by option value when building the picker rows.
        val dotFills = options.associate { it.value to AgentFieldOptions.dot(it.color) }
        GlassPicker(
            open = open.value,
            onDismiss = remember(open) { { open.value = false } },
            options = options.map { PickerOption(it.value, it.label, dotFills[it.value]) },
            selected = setOf(opt.value),
            kindLabel = if (spec.stage) "stage" else "status",
            onPicked = remember(opt, spec, id) { { picked: PickerOption ->
                if (picked.id != opt.value) {
                    // The prior value is captured before the pick changes it. The lambda is keyed
                    // on opt, so prior is always the value shown when the pick happened.
                    val prior = opt.value
                    value.value = picked.id; saving.value = true
                    // Save in the background; saveAgentField reverts the label if the save fails.
                    agentScope.launch { saveAgentField(spec, picked, id, prior, value, saving) }
                }
            } },
        )
    }
}

/** Chip for an `@mention` in a prompt; tapping opens its href in-app when one is set. */
@Composable
fun AgentMentionChip(mention: AgentRunMention) {
    val open = LocalAgentOpenPath.current
    // CLI commands and skills show a "/" mark instead of an initial.
    val command = mention.kind == "cli_command" || mention.kind == "cli_skill"
    // A mention with neither a name nor a token shows an empty label.
    val name = mention.name ?: mention.token.orEmpty()
    // An empty href is treated as missing, so the pill is not tappable.
    AgentPill(compact = false, onClick = mention.href?.takeIf { it.isNotEmpty() }?.let { h -> remember(open, h) { { open(h) } } }) {
        val url = mention.imageUrl
        if (!url.isNullOrEmpty()) Avatar(name, size = 18.dp, imageUrl = url)
        else Box(Modifier.size(18.dp).clip(RecordSquircle).background(recordMutedFill.current), contentAlignment = Alignment.Center) {
            // An empty name leaves the fallback tile blank.
            Text(if (command) "/" else name.take(1).uppercase(), style = Type.sans(if (command) 11.sp else 9.sp, FontWeight.SemiBold, recordMuted.current))
        }
        pillText(name, maxWidth = 200)
    }
}

/** A user prompt with its `@mention` tokens rendered as inline chips; only tokens with a known mention
 *  become chips. No mentions = plain Text. */
@Composable
fun AgentPromptText(prompt: String, runMentions: List<AgentRunMention>?) {
    // Mentions with no token are dropped. When a token repeats, the first mention wins.
    val byToken = (runMentions ?: emptyList()).mapNotNull { m -> m.token?.let { it to m } }.distinctBy { it.first }.toMap()
    val textStyle = Type.sans(16.sp, color = Palette.ink, lineHeight = 21.sp)
    // With no usable mentions, the prompt is one Text and the split is skipped.
    if (byToken.isEmpty()) { Text(prompt, style = textStyle); return }
    // Split the prompt around the known mention tokens.
    val parts = remember(prompt, byToken.keys) { PromptSplit.split(prompt, byToken.keys) }
    FlowRow(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (p in parts) {
            val mention = p.token?.let { byToken[it] }
            // Same 28dp minimum height and CenterStart alignment as AgentInlineNodes, so chips and words line up.
            Box(Modifier.heightIn(min = 28.dp), contentAlignment = Alignment.CenterStart) {
                if (mention != null) {
                    // The 4dp gap appears only when a space followed the token in the prompt.
                    Box(Modifier.padding(horizontal = 1.dp).padding(end = if (p.space) 4.dp else 0.dp), contentAlignment = Alignment.TopStart) { AgentMentionChip(mention) }
                } else {
                    // Plain segments use the same 4dp trailing gap as chips, so spacing is even
                    // across the row.
                    Text(p.text, style = textStyle, modifier = Modifier.padding(end = if (p.space) 4.dp else 0.dp))
                }
            }
        }
    }
}
