/*
 * Draws boxes over a rendered document page that the user can select, drag and resize, and turns
 * finger movement into page points. PageBox keeps any move or resize in progress as a pixel offset
 * in its own state and shows it live. It converts that offset to points only when the finger
 * lifts, then hands the result to the caller's onMove or onResize, so the caller keeps the stored
 * position. ZoneBox and PlacedField wrap PageBox with their own colour and round buttons built by
 * PageBoxAction.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlin.math.roundToInt

/**
 * A box laid on a page at (x, y, w, h) page points, [scale] dp a point: a tap selects it, a drag
 * moves it and, once selected, the corner handle resizes it; both report new page points when
 * the finger lifts.
 */
@Composable
internal fun BoxScope.PageBox(
    x: Double, y: Double, w: Double, h: Double, scale: Float, color: Color, label: String, selected: Boolean,
    onSelect: () -> Unit, onMove: (Double, Double) -> Unit, onResize: (Double, Double) -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // perPx turns pixels into page points: with density 2.5 and scale 1.5, one point is 3.75 px,
    // so a 75 px drag becomes 20 points.
    val density = LocalDensity.current.density
    // drag holds the pixel offset of a move still in progress and is drawn through offset, so x
    // and y stay unchanged until the drag ends; it is reset to zero after onMove so the new x and
    // y are not shifted a second time.
    var drag by remember { mutableStateOf(Offset.Zero) }
    // grow holds the pixel growth of a resize still in progress and is added to w and h below for
    // a live preview.
    var grow by remember { mutableStateOf(Offset.Zero) }
    val perPx = 1.0 / (density * scale)
    // The live drag is applied by offset before cPlaced, and the live growth is folded into the
    // width and height passed to cPlaced; a selected box gets a stronger fill and a thicker
    // border.
    Box(
        Modifier
            .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
            .cPlaced(x, y, w + grow.x * perPx, h + grow.y * perPx, scale)
            .background(color.copy(alpha = if (selected) 0.22f else 0.12f))
            .border(if (selected) 2.dp else 1.dp, color)
            .tap(onClick = onSelect)
            .pointerInput(x, y, scale) {
                // The detector is keyed on x, y and scale so it restarts when they change and
                // onDragEnd computes from the current values; each change is consumed so the drag
                // does not also reach the parent, and a cancelled drag reports nothing.
                detectDragGestures(
                    onDragEnd = { onMove(x + drag.x * perPx, y + drag.y * perPx); drag = Offset.Zero },
                    onDragCancel = { drag = Offset.Zero },
                ) { change, amount -> change.consume(); drag += amount }
            },
    ) {
        // The label is kept to one line in the box's own colour.
        Text(label, Modifier.padding(horizontal = 3.dp), maxLines = 1, style = Type.sans(10.sp, color = color))
        // The action row and the resize handle exist only while the box is selected, so a box must
        // be tapped before it can be resized.
        if (selected) {
            Row(Modifier.align(Alignment.TopEnd), horizontalArrangement = Arrangement.spacedBy(2.dp), content = actions)
            Box(
                Modifier.align(Alignment.BottomEnd).size(14.dp).background(color, CircleShape)
                    .pointerInput(w, h, scale) {
                        // The resize handle reports the new width and height in points unclamped;
                        // any minimum size is left to onResize.
                        detectDragGestures(
                            onDragEnd = { onResize(w + grow.x * perPx, h + grow.y * perPx); grow = Offset.Zero },
                            onDragCancel = { grow = Offset.Zero },
                        ) { change, amount -> change.consume(); grow += amount }
                    },
            )
        }
    }
}

/** A round action on a selected page box. */
@Composable
internal fun PageBoxAction(icon: Icon, color: Color, onClick: () -> Unit) {
    // A 20 dp filled circle in the given colour with a 10 dp white icon centred in it.
    Box(Modifier.size(20.dp).background(color, CircleShape).tap(onClick = onClick), contentAlignment = Alignment.Center) {
        IconView(icon, 10.dp, tint = Color.White)
    }
}

/** A template zone on its page. */
@Composable
internal fun BoxScope.ZoneBox(
    field: TField, scale: Float, selected: Boolean, onSelect: () -> Unit,
    onMove: (Double, Double) -> Unit, onResize: (Double, Double) -> Unit, onOpen: () -> Unit, onRemove: () -> Unit,
) {
    val color = Color(0xFF6366F1)
    // Zone geometry is passed as stored; the settings button calls onOpen and the x button calls
    // onRemove.
    PageBox(field.x, field.y, field.width, field.height, scale, color, field.label, selected, onSelect, onMove, onResize) {
        PageBoxAction(Icon.settings, color, onOpen)
        PageBoxAction(Icon.x, color, onRemove)
    }
}

/** A signing field on its page, in its recipient's colour. */
@Composable
internal fun BoxScope.PlacedField(
    f: PrepField, rc: Color, pw: Float, selected: Boolean, onSelect: () -> Unit,
    onMove: (Double, Double) -> Unit, onResize: (Double, Double) -> Unit, onRemove: () -> Unit, onConfigure: () -> Unit,
) {
    // pw is used as the point-to-dp scale; only dropdown and number fields get a settings button,
    // since those are the only types the prepare screen has a config editor for.
    PageBox(f.x, f.y, f.width, f.height, pw, rc, f.label, selected, onSelect, onMove, onResize) {
        if (f.type == "dropdown" || f.type == "number") PageBoxAction(Icon.settings, rc, onConfigure)
        PageBoxAction(Icon.x, rc, onRemove)
    }
}
