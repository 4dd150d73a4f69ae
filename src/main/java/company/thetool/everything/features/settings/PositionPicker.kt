/*
 * Shows a 200dp panel where the user taps or drags to place a chat bubble on one of its four
 * edges. Each pointer position is snapped to the nearest edge of a track inset by `ring`, giving
 * an anchor and a 0…1 offset along that edge. While dragging, that pair lives only in the local
 * `live` state. On tap or drag end, `save` writes it through `model.patch` and then clears `live`,
 * so the saved settings drive the display again. `dot` maps the current anchor and offset back to
 * a pixel point for the marker, and the corner label shows the same pair as text.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun PositionPicker(model: WCModel) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // When the model has no settings this falls back to `SJ.NULL`, so the lookups below still run
    // and the `?:` defaults apply wherever a lookup gives null.
    val s = model.settings ?: SJ.NULL

    // Position while dragging; null once the saved value is authoritative again.
    var live by remember { mutableStateOf<Pair<String, Double>?>(null) }
    // The in-progress drag value takes priority over the saved one, so the marker follows the
    // finger before the patch has been applied.
    val anchor = live?.first ?: s["position_anchor"].string ?: "bottom"
    val offset = live?.second ?: s["position_offset"].double ?: 1.0

    val ring = 12.dp
    val ringPx = with(density) { ring.toPx() }
    // This must stay equal to the 200.dp height given to `BoxWithConstraints` below, or the
    // projection and the drawn track will disagree vertically.
    val heightPx = with(density) { 200.dp.toPx() }
    val brand = SettingsTheme.hex(s["brand_color"].str) ?: Palette.ink
    val ground = Palette.ground
    val dash = Palette.ink.copy(alpha = 0.15f)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        WCLabel("Position")
        SettingsNote("Drag the bubble along any edge. The chat panel pops out perpendicular to that edge.", 12)
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().height(200.dp),
        ) {
            // The width is taken from the measured constraints; both `pointerInput` blocks are
            // keyed on it, so their gesture handlers restart with the new width after a resize.
            val wPx = with(density) { maxWidth.toPx() }

            // Nearest-edge snap: returns (anchor, offset 0…1 along it). Clamped into ring.
            // Bottom/top measure offset from the left edge; left/right measure from the top edge.
            fun project(p: Offset): Pair<String, Double> {
                // Worked example at density 1 with wPx=300: usableW=276 and usableH=176. A touch
                // at (50,190) clamps to py=188, giving dTop=176, dBottom=0, dLeft=38 and
                // dRight=250. Bottom is closest, so the result is "bottom" with 38/276 ≈ 0.138.
                val usableW = wPx - 2 * ringPx
                val usableH = heightPx - 2 * ringPx
                val px = p.x.coerceIn(ringPx, wPx - ringPx)
                val py = p.y.coerceIn(ringPx, heightPx - ringPx)
                val dTop = py - ringPx
                val dBottom = (heightPx - ringPx) - py
                val dLeft = px - ringPx
                val dRight = (wPx - ringPx) - px
                val closest = minOf(dTop, dBottom, dLeft, dRight)
                return when (closest) {
                    // Equal distances resolve in the order top, bottom, left, right; the top-left
                    // corner therefore yields "top" at offset 0.
                    dTop -> "top" to dLeft / usableW
                    dBottom -> "bottom" to dLeft / usableW
                    dLeft -> "left" to dTop / usableH
                    else -> "right" to dTop / usableH
                }.let { (anch, off) -> anch to off.toDouble().coerceIn(0.0, 1.0) }
            }

            fun dot(): Offset {
                // Clamping keeps an out-of-range saved offset on the track. The else branch covers
                // "bottom" and any anchor string not listed.
                val tt = offset.toFloat().coerceIn(0f, 1f)
                val usableW = wPx - 2 * ringPx
                val usableH = heightPx - 2 * ringPx
                return when (anchor) {
                    "top" -> Offset(ringPx + tt * usableW, ringPx)
                    "right" -> Offset(wPx - ringPx, ringPx + tt * usableH)
                    "left" -> Offset(ringPx, ringPx + tt * usableH)
                    else -> Offset(ringPx + tt * usableW, heightPx - ringPx)
                }
            }

            fun update(p: Offset) {
                val proj = project(p)
                // The tick also fires on the first update of a gesture, because `live` is null
                // then and cannot equal the new anchor.
                if (live?.first != proj.first) Haptic.selection()
                live = proj
            }

            fun save() {
                // Nothing is written if no projection happened since the last save.
                val pos = live ?: return
                scope.launch {
                    model.patch(mapOf(
                        "position_anchor" to pos.first,
                        "position_offset" to pos.second,
                    ))
                    // `live` is cleared only after `patch` returns, so the marker does not jump
                    // back to the old saved position while the write is pending.
                    live = null
                }
            }

            Box(
                modifier = Modifier.fillMaxSize()
                    .clip(ContinuousShape(12.dp)).background(SettingsTheme.raised)
                    .border(1.dp, Palette.hairline, ContinuousShape(12.dp))
                    .pointerInput(wPx) {
                        // A tap moves the bubble and saves at once; a drag saves only when it
                        // ends.
                        detectTapGestures { pt ->
                            update(pt)
                            save()
                        }
                    }
                    .pointerInput(wPx) {
                        detectDragGestures(
                            onDragStart = { pt -> update(pt) },
                            onDrag = { change, _ ->
                                change.consume()
                                update(change.position)
                            },
                            onDragEnd = { save() },
                        )
                    },
            ) {
                // Inset guide
                Canvas(modifier = Modifier.fillMaxSize().padding(ring)) {
                    // The Canvas is padded by `ring`, so this dashed rectangle traces the same
                    // track that `dot()` places the marker's center on.
                    drawRoundRect(
                        color = dash,
                        cornerRadius = CornerRadius(4.dp.toPx()),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                        ),
                    )
                }
                val p = dot()
                // Half of the 20.dp marker size; subtracting it in the offset centers the marker
                // on `p` instead of placing its top-left corner there.
                val halfPx = with(density) { 10.dp.toPx() }
                Box(
                    modifier = Modifier
                        .offset { IntOffset((p.x - halfPx).roundToInt(), (p.y - halfPx).roundToInt()) }
                        .size(20.dp).clip(CircleShape).background(ground).padding(2.dp)
                        .clip(CircleShape).background(brand)
                        .semanticsLabel("Bubble position"),
                )
                // With anchor "bottom" and offset 0.138, this reads "BOTTOM · 14%".
                Text(
                    ("$anchor · ${(offset * 100).roundToInt()}%").uppercase(),
                    style = Type.sans(10.sp, color = Palette.secondary).copy(letterSpacing = 0.8.sp),
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 6.dp),
                )
            }
        }
    }
}
