/*
 * Fetches a video's transcript with per-speaker analytics and draws them as a talk-time timeline,
 * with a loading placeholder of the same shape. loadTranscriptWithStats gives the paragraphs and
 * stats that MtgTalkTimeline takes. MtgTalkTimeline merges the paragraphs into per-speaker
 * segments and reads the shared MediaEngine state for the current video and time. It then builds a
 * header, a progress bar, one Rail per stat, overlay lines and a Ruler. The measured bar width and
 * the tapped fraction are Compose state: the gesture handlers write them and the overlays read
 * them. The skeleton reuses TimelineCard, TimelineHeader and Ruler, so both layouts line up.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.arr
import company.thetool.everything.data.obj
import company.thetool.everything.features.media.MediaEngine
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

import kotlinx.serialization.json.JsonArray

import kotlin.math.roundToInt

/** Loads a video's transcript and its per-speaker talk-time analytics. */
suspend fun loadTranscriptWithStats(videoId: String, fresh: Boolean = false): Pair<MtgTranscript?, List<MtgTimelineStat>> {
    val raw = Api.getJson("/api/videos/$videoId/transcript", fresh)
    // Without a "transcript" object in the response, the result is a null transcript and no stats.
    val tObj = obj(raw, "transcript") ?: return null to emptyList()
    // A decoding failure makes only the transcript null; the stats below are still read from the
    // same object.
    val transcript = runCatching { AppJson.json.decodeFromJsonElement(MtgTranscript.serializer(), tObj) }.getOrNull()
    // Each analytics entry is decoded on its own, so a malformed entry is dropped without losing
    // the rest; if "speaker_analytics" is not an array, the list is empty.
    val stats = (arr(tObj, "speaker_analytics") as? JsonArray)?.mapNotNull {
        runCatching { AppJson.json.decodeFromJsonElement(MtgTimelineStat.serializer(), it) }.getOrNull()
    } ?: emptyList()
    return transcript to stats
}

/**
 * Speaker talk-time timeline: a clock header with prev/next speaker-turn skips, a playback
 * progress bar, per-speaker talk-segment rails with a touch/scrub overlay, and a time ruler.
 */
@Composable
fun MtgTalkTimeline(
    videoId: String,
    stats: List<MtgTimelineStat>,
    paragraphs: List<MtgParagraph>,
    durationMs: Double?,
    avatars: Map<String, String>,
    onSeek: (Double) -> Unit,
) {
    // The player's current item and time come from here; they decide whether this video counts as
    // playing and where the playhead sits.
    val playState = MediaEngine.state.collectAsStateValue()
    // In seconds, as the paragraphs and the player's time are. When the duration is missing or not
    // positive, the latest paragraph end is used instead. With no paragraph ends it is 0, which
    // hides the clock fill and the ruler.
    val dur = (durationMs?.takeIf { it > 0 }?.div(1000.0)) ?: (paragraphs.maxOfOrNull { it.end ?: 0.0 } ?: 0.0)
    val dark = Palette.isDark
    // Colors are keyed by speaker name; a stat whose name is not in this map gets a palette color
    // by its index in the rail loop.
    val colors = MtgSpeakerColors.map(stats.map { it.name }, dark)
    /** Per-speaker talk segments (seconds), adjacent turns merged when the gap is at most max(3 s, 0.5% of the total). */
    val segments = remember(paragraphs, dur) {
        val gap = maxOf(3.0, dur * 0.005)
        paragraphs.groupBy { it.speakerLabel ?: "" }.mapValues { (_, list) ->
            val out = mutableListOf<Pair<Double, Double>>()
            // Sorting by start keeps each merged segment's start the earliest one; paragraphs
            // missing either start or end are skipped.
            for (t in list.sortedBy { it.start ?: 0.0 }) {
                val s = t.start ?: continue
                val e = t.end ?: continue
                val last = out.lastOrNull()
                // Overlapping turns give a negative gap and always merge; maxOf keeps a turn that
                // lies inside the previous one from shortening it.
                if (last != null && s - last.second <= gap) out[out.lastIndex] = last.first to maxOf(last.second, e)
                else out += s to e
            }
            out
        }
    }
    /** Every speaker turn start time (sorted, de-duplicated) for prev/next skip. */
    val turnStarts = remember(paragraphs) { paragraphs.mapNotNull { it.start }.toSortedSet().toList() }
    // Only when the engine's current item has this video's id do the clock, progress fill and
    // playhead use the player's time; otherwise time is 0.
    val playing = playState.current?.id == videoId
    val clockVisible = playing && dur > 0
    val time = if (playing) playState.time else 0.0
    // Example: time 90 s of dur 360 s gives 0.25; times past the end clamp to 1.0.
    val playFrac = if (clockVisible) (time / dur).coerceIn(0.0, 1.0) else null

    // The tapped fraction persists across recompositions until the next tap replaces it.
    var barFrac by remember { mutableStateOf<Double?>(null) } // touched position on the rails (0..1)
    // Starts at 1 and is kept at 1 or more by onSizeChanged, so the divisions by barW in the
    // gesture handlers never divide by zero before the first measure.
    var barW by remember { mutableStateOf(1f) }
    val density = LocalDensity.current

    /** Seeks to the first turn start more than 0.4 s ahead (if any), or to the last one more than
     *  0.4 s behind (else to 0). */
    fun seekTurn(dir: Int) {
        if (turnStarts.isEmpty()) return
        if (dir > 0) turnStarts.firstOrNull { it > time + 0.4 }?.let(onSeek)
        else onSeek(turnStarts.lastOrNull { it < time - 0.4 } ?: 0.0)
    }

    TimelineCard {
    // Both texts are always non-null here, so the header never shows its skeleton line; when not
    // playing it reads the zero time against the total.
    TimelineHeader(
        startText = MtgDate.clock(time * 1000),
        endText = MtgDate.clock(dur * 1000),
        onPrev = { seekTurn(-1) },
        onNext = { seekTurn(1) },
    )
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier.fillMaxWidth()
                .onSizeChanged { barW = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(dur) {
                    // Drag along the rails to scrub
                    detectHorizontalDragGestures { ch, _ ->
                        onSeek((ch.position.x / barW).coerceIn(0f, 1f).toDouble() * dur)
                    }
                }
                .pointerInput(dur) {
                    // The tap always stores the fraction, so the marker and time label appear even
                    // when nothing is seeked.
                    detectTapGestures {
                        val f = (it.x / barW).coerceIn(0f, 1f).toDouble()
                        barFrac = f
                        if (playing) onSeek(f * dur) // only seeks while this video is the one loaded
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                val oat = Palette.oat
                val accent = Palette.accent
                // Playback progress bar
                Canvas(Modifier.fillMaxWidth().height(6.dp).clip(capsule)) {
                    drawRoundRect(oat, cornerRadius = CornerRadius(size.height / 2))
                    playFrac?.let {
                        drawRoundRect(
                            accent,
                            size = Size(size.width * it.toFloat(), size.height),
                            cornerRadius = CornerRadius(size.height / 2),
                        )
                    }
                }
                // Speaker rails
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Rails follow the order of stats; segments are looked up by stat name, so a
                    // name that matches no paragraph speakerLabel gives an empty list and Rail
                    // falls back to its talk-percentage bar.
                    stats.forEachIndexed { i, s ->
                        val color = colors[s.name]
                            ?: MtgSpeakerColors.palette[i % MtgSpeakerColors.palette.size].of(dark)
                        Rail(s, color, segments[s.name] ?: emptyList(), dur, avatars)
                    }
                }
            }
            // Thin playhead line through the rails
            if (playFrac != null) {
                Box(Modifier.matchParentSize()) {
                    // Subtracting 1.5 dp in pixels, half the line's 3 dp width, centres the line
                    // on the play position.
                    val playLineOffset = with(density) {
                        (barW * playFrac.toFloat() - density.density * 1.5f).toDp()
                    }
                    Box(
                        Modifier.offset(x = playLineOffset)
                            .width(3.dp).fillMaxHeight().clip(capsule).background(Palette.accent)
                    )
                }
            }
            // Touched position line + time label
            val f = barFrac
            if (f != null) {
                Box(Modifier.matchParentSize()) {
                    Box(
                        Modifier.offset(x = with(density) { (barW * f.toFloat()).toDp() })
                            .width(1.dp).fillMaxHeight().background(Palette.ink.copy(alpha = 0.25f))
                    )
                }
                Text(
                    MtgDate.clock(f * dur * 1000),
                    Modifier
                        .offset(
                            x = with(density) { (barW * f.coerceIn(0.06, 0.94).toFloat()).toDp() } - 18.dp,
                            y = -10.dp,
                        )
                        .clip(ContinuousShape(6.dp))
                        .background(Palette.ink)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    style = Type.sans(size = 10.sp, weight = FontWeight.Medium, color = Palette.ground),
                )
            }
        }
        // Hidden when dur is 0, as the labels would all read the same.
        if (dur > 0) Ruler(dur)
    }
    } // card
}

/** One speaker rail: colored segments (or a talk-time fallback bar), name + stats + talk share. */
@Composable
private fun Rail(
    s: MtgTimelineStat,
    color: Color,
    segs: List<Pair<Double, Double>>,
    dur: Double,
    avatars: Map<String, String>,
) {
    // Segment positions are seconds divided by dur, so they share the scale of the playhead and
    // the tap marker.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier.clip(ContinuousShape(7.2.dp))
                    .background(color.copy(alpha = 0.38f)),
            ) { MtgSpeakerStack(listOf(s.name), avatars, 24.dp) }
            Text(
                s.name, Modifier.weight(1f),
                style = Type.sans(size = 12.sp, weight = FontWeight.Medium, color = Palette.ink),
                maxLines = 1,
            )
            Text(statLine(s), style = Type.sans(size = 10.sp, color = Palette.secondary), maxLines = 1)
            // A null talkPct shows as "0%"; the value is rounded to the nearest whole percent.
            Text(
                "${(s.talkPct ?: 0.0).roundToInt()}%",
                Modifier.width(34.dp), textAlign = TextAlign.End,
                style = Type.sans(size = 11.sp, weight = FontWeight.Medium, color = Palette.secondary),
            )
        }
        val track = Palette.oat.copy(alpha = 0.6f)
        Canvas(Modifier.fillMaxWidth().height(10.dp).clip(capsule)) {
            drawRoundRect(track, cornerRadius = CornerRadius(size.height / 2))
            if (segs.isNotEmpty() && dur > 0) {
                segs.forEach { (a, b) ->
                    val x = (size.width * a / dur).toFloat()
                    // Very short segments get a minimum width of 0.7 % of the rail: on a 1000 px
                    // rail, 1 s out of 3600 s would be 0.28 px and is drawn 7 px wide.
                    val w = maxOf(size.width * 0.007f, (size.width * (b - a) / dur).toFloat())
                    drawRoundRect(
                        color.copy(alpha = 0.92f),
                        topLeft = Offset(x, 0f),
                        size = Size(w, size.height),
                        cornerRadius = CornerRadius(size.height / 2),
                    )
                }
            } else { // no segment data → single bar sized by talk %
                // Example: talkPct 45 fills 45 % of the rail; null or tiny values still show a 2 %
                // stub.
                val frac = maxOf(0.02f, ((s.talkPct ?: 0.0) / 100).toFloat())
                drawRoundRect(
                    color.copy(alpha = 0.88f),
                    size = Size(size.width * frac, size.height),
                    cornerRadius = CornerRadius(size.height / 2),
                )
            }
        }
    }
}

private fun statLine(s: MtgTimelineStat): String {
    // Missing monologue length or question count read as 0; e.g. 95 s longest and 3 questions give
    // the clock text for 95 000 ms, then " · 3Q".
    var line = "${MtgDate.clock((s.longestMonologueSec ?: 0.0) * 1000)} · ${(s.questionsAsked ?: 0.0).toInt()}Q"
    val pause = s.avgPauseBeforeSec
    // The pause part is appended only when present and above zero, with one decimal, e.g. 0.8
    // gives " · 0.8s".
    if (pause != null && pause > 0) line += " · " + "%.1fs".format(pause)
    return line
}

/** Rounded, full-width container with a hairline border. */
@Composable
private fun TimelineCard(content: @Composable () -> Unit) {
    // Clip and border share one shape so the border follows the rounded corners.
    val shape = ContinuousShape(14.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape)
            .border(1.dp, Palette.hairline, shape),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/** The clock ("current / total") + ◀ ▶ speaker-turn skip header; a skeleton line while either
 *  time is missing. */
@Composable
private fun TimelineHeader(
    startText: String?,
    endText: String?,
    onPrev: (() -> Unit)?,
    onNext: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().height(38.dp).background(Palette.oat.copy(alpha = 0.3f))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clock shows only when both texts are present; either missing shows a skeleton line
        // instead.
        if (startText != null && endText != null) {
            Text(
                startText,
                style = Type.sans(size = 11.sp, weight = FontWeight.Medium, color = Palette.secondary),
            )
            Text(
                " / $endText",
                style = Type.sans(size = 11.sp, weight = FontWeight.Medium, color = Palette.tertiary),
            )
        } else {
            SkelLine(80.dp, 11f)
        }
        // The weighted spacer pushes both skip buttons to the right end of the row.
        Spacer(Modifier.weight(1f))
        SkipButton(prev = true, onClick = onPrev)
        SkipButton(prev = false, onClick = onNext)
    }
    // A faint divider under the header row, drawn outside it so the row keeps its 38 dp height.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.hairline.copy(alpha = 0.5f)))
}

/** ◀ / ▶ speaker-turn skip button; dimmed and disabled without a click handler. */
@Composable
private fun SkipButton(prev: Boolean, onClick: (() -> Unit)?) {
    // A null handler both dims the chevron and disables the tap.
    val color = if (onClick == null) Palette.secondary.copy(alpha = 0.5f) else Palette.secondary
    Box(
        Modifier.size(32.dp).tap(enabled = onClick != null) { onClick?.invoke() }
            .semanticsLabel(if (prev) "Previous speaker" else "Next speaker"),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(12.dp)) {
            val w = size.width; val h = size.height
            val chevron = Path().apply {
                // The prev chevron points left and the next one right, mirrored about the centre;
                // close() turns each into a closed triangle outline.
                if (prev) { moveTo(0.88f * w, 0.12f * h); lineTo(0.28f * w, h / 2); lineTo(0.88f * w, 0.88f * h) }
                else { moveTo(0.12f * w, 0.12f * h); lineTo(0.72f * w, h / 2); lineTo(0.12f * w, 0.88f * h) }
                close()
            }
            drawPath(chevron, color, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The bar sits on the side the chevron points toward: 12 % of the width for prev, 88 %
            // for next.
            val bar = if (prev) w * 0.12f else w * 0.88f
            drawLine(
                color, Offset(bar, h * 0.18f), Offset(bar, h * 0.82f),
                strokeWidth = 1.6.dp.toPx(), cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Five labels at 0, 25, 50, 75 and 100 % of dur, with four weighted spacers between them, so the
 * first sits at the left edge and the last at the right.
 */
@Composable
private fun Ruler(dur: Double) {
    Row(Modifier.fillMaxWidth().height(14.dp)) {
        listOf(0.0, 0.25, 0.5, 0.75, 1.0).forEachIndexed { i, fr ->
            Text(MtgDate.clock(fr * dur * 1000), style = Type.sans(size = 9.5.sp, color = Palette.secondary))
            if (i < 4) Spacer(Modifier.weight(1f))
        }
    }
}

/** Placeholder timeline while the speaker analytics load: sample rails for up to six of the given
 *  participants (three unnamed ones otherwise), pulsed as a whole. */
@Composable
fun MtgTalkTimelineSkeleton(
    durationMs: Double?,
    names: List<String?>?,
    avatars: Map<String, String>,
) {
    // Null or empty names give three placeholder rails; more than six are cut to the first six.
    // Null entries show a skeleton line instead of a name.
    val speakers = names?.takeIf { it.isNotEmpty() }?.take(6)
        ?: listOf(null, null, null)
    val colors = MtgSpeakerColors.map(speakers.filterNotNull(), Palette.isDark)
    // A null duration gives 0, so every ruler label shows the clock for zero.
    val dur = (durationMs ?: 0.0) / 1000.0
    // Each sample rail: (start, length) as fractions of the total
    val samples = listOf(
        listOf(0.00 to 0.18, 0.26 to 0.09, 0.48 to 0.22, 0.82 to 0.12),
        listOf(0.20 to 0.12, 0.38 to 0.08, 0.62 to 0.17, 0.88 to 0.07),
        listOf(0.06 to 0.08, 0.34 to 0.11, 0.56 to 0.06, 0.72 to 0.14),
    )
    // The whole card pulses together and carries the loading label.
    SkeletonPulse(Modifier, "Loading the talk timeline") {
        TimelineCard {
            TimelineHeader(startText = null, endText = null, onPrev = null, onNext = null)
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val oat = Palette.oat
                Canvas(Modifier.fillMaxWidth().height(6.dp).clip(capsule)) {
                    drawRoundRect(oat, cornerRadius = CornerRadius(size.height / 2))
                }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val dark = Palette.isDark
                    val track = oat.copy(alpha = 0.6f)
                    speakers.forEachIndexed { i, name ->
                        val color = name?.let { colors[it] }
                            ?: MtgSpeakerColors.palette[i % MtgSpeakerColors.palette.size].of(dark)
                        // Sample patterns repeat every three rails, so rails four to six reuse the
                        // first three.
                        val rail = samples[i % samples.size]
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                MtgSpeakerStack(listOfNotNull(name), avatars, 24.dp)
                                if (name != null) Text(
                                    name,
                                    style = Type.sans(size = 12.sp, weight = FontWeight.Medium, color = Palette.ink),
                                    maxLines = 1,
                                )
                                else SkelLine(80.dp, 12f)
                            }
                            Canvas(Modifier.fillMaxWidth().height(10.dp).clip(capsule)) {
                                drawRoundRect(track, cornerRadius = CornerRadius(size.height / 2))
                                rail.forEach { (start, length) ->
                                    drawRoundRect(
                                        color.copy(alpha = 0.92f),
                                        topLeft = Offset(size.width * start.toFloat(), 0f),
                                        size = Size(size.width * length.toFloat(), size.height),
                                        cornerRadius = CornerRadius(size.height / 2),
                                    )
                                }
                            }
                        }
                    }
                }
                // Unlike the live timeline, the ruler is shown here even when dur is 0.
                Ruler(dur)
            }
        }
    }
}
