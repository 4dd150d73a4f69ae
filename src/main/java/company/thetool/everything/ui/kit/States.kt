/*
 * Composables for list and screen states: short or full notes for empty and failed content, an
 * info card, and a spinning loader. The error view is an empty state with a fixed title and an
 * optional retry capsule. The full-space loading view is one loader placed near the top. Several
 * functions accept alias parameters and merge them with elvis chains, so the first non-null alias
 * wins. The only state held is each loader's infinite rotation transition.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A quiet centred note for an empty or failed list: a [title] and an optional line under it.
 * Callers name the two texts differently; the trailing parameters take those names.
 */
@Composable
fun EmptyNote(
    title: String? = null,
    body: String? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    message: String? = null,
    label: String? = null,
    text: String? = null,
    headline: String? = null,
    detail: String? = null,
) {
    // The first non-null name wins, in this order. An empty title still counts as given: with
    // title = "" and label = "No files", head is "" and no heading is drawn.
    val head = title ?: label ?: text ?: headline
    val sub = body ?: subtitle ?: message ?: detail
    Column(
        modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Null and empty both skip the Text. With neither text, only the padded column remains, 64
        // dp tall from its vertical padding.
        if (!head.isNullOrEmpty()) {
            Text(head, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink), textAlign = TextAlign.Center)
        }
        if (!sub.isNullOrEmpty()) {
            Text(sub, style = Type.sans(13.sp, color = Palette.secondary), textAlign = TextAlign.Center)
        }
    }
}

/**
 * A full empty state: an [icon] in an oat tile, a [title], a line of [body] and an optional
 * [action] (usually a button) under them, centred in the space given.
 */
@Composable
fun EmptyState(
    icon: Icon? = null,
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    sub: String? = null,
    message: String? = null,
) {
    // The outer box takes the caller's width and centres the narrower column inside it.
    Box(modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp), contentAlignment = Alignment.Center) {
        // Lines wrap at 360 dp at most. Shorter content shrinks the column, and the box centres
        // it.
        Column(
            Modifier.widthIn(max = 360.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon != null) {
                Box(
                    Modifier.size(52.dp).clip(ContinuousShape(16.dp)).background(Palette.oat),
                    contentAlignment = Alignment.Center,
                ) { IconView(icon, 24.dp, Modifier, Palette.ink.copy(alpha = 0.7f)) }
                // The column's 8 dp spacing applies on both sides of this spacer, so the tile sits
                // 8 + 4 + 8 = 20 dp above the title.
                Spacer(Modifier.height(4.dp))
            }
            Text(title, style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink), textAlign = TextAlign.Center)
            // Same first-non-null rule as the note above: body, then sub, then message.
            val line = body ?: sub ?: message
            if (!line.isNullOrEmpty()) {
                Text(line, style = Type.sans(14.sp, color = Palette.secondary), textAlign = TextAlign.Center)
            }
            if (action != null) {
                // Spacing works the same way here, so the action sits 8 + 8 + 8 = 24 dp below the
                // text above it.
                Spacer(Modifier.height(8.dp))
                action()
            }
        }
    }
}

/** A failed load: the [message] and, when [onRetry] is given, a "Try again" button. */
@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // An empty message becomes null, so only the fixed title shows. EmptyState's own empty check
    // would hide it either way.
    EmptyState(
        icon = Icon.circleAlert,
        title = "Something went wrong",
        body = message.ifEmpty { null },
        modifier = modifier,
        action = onRetry?.let { retry ->
            {
                // The retry capsule is built only when onRetry is non-null. Otherwise action is
                // null, and neither the capsule nor its spacer is added.
                Box(
                    Modifier.height(40.dp).clip(capsule).background(Palette.ink)
                        .tap(onClick = retry).padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("Try again", style = Type.sans(14.sp, FontWeight.SemiBold, Palette.onInk)) }
            }
        },
    )
}

/** An informational note on an oat card, with an info glyph. */
@Composable
fun Notice(text: String, modifier: Modifier = Modifier, icon: Icon = Icon.info) {
    // Modifier order matters here. The first padding insets the oat card from the screen edges,
    // and the padding after the background insets the content inside the card.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Metrics.gutter, vertical = 8.dp)
            .background(Palette.oat, ContinuousShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top, and the 1 dp top padding nudges the glyph down against the
        // first text line.
        IconView(icon, 16.dp, Modifier.padding(top = 1.dp), Palette.secondary)
        // Weight gives the text all the width left after the icon, so long text wraps instead of
        // pushing the icon out.
        Text(text, style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.weight(1f))
    }
}

/** A spinning three-quarter ring, the kit's small busy indicator. [tint] overrides [color]. */
@Composable
fun Loader2(
    color: Color = Palette.ink,
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    val turn = rememberInfiniteTransition(label = "loader")
    // The angle runs linearly from 0 to 360 every 800 ms and then restarts. Since 0 and 360 look
    // identical, the spin shows no jump.
    val angle by turn.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
        label = "loader-angle",
    )
    // A non-null tint overrides color.
    val ink = tint ?: color
    Canvas(modifier.size(size).graphicsLayer { rotationZ = angle }.semantics { contentDescription = "Loading" }) {
        // The stroke is 12% of the smaller side. At the default 16 dp that is 1.92 dp.
        val stroke = this.size.minDimension * 0.12f
        // Insetting the arc by half the stroke keeps the whole stroke inside the canvas. The 270°
        // sweep leaves a quarter gap that makes the rotation visible.
        drawArc(
            color = ink,
            startAngle = 0f,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(stroke / 2, stroke / 2),
            size = androidx.compose.ui.geometry.Size(this.size.width - stroke, this.size.height - stroke),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/** A loader centred in all the space given, for a screen whose first load is running. */
@Composable
fun Loading(modifier: Modifier = Modifier) {
    // The loader is placed 48 dp below the top and centred horizontally, not centred vertically.
    Box(modifier.fillMaxSize().padding(top = 48.dp), contentAlignment = Alignment.TopCenter) {
        Loader2(Palette.secondary, 22.dp)
    }
}
