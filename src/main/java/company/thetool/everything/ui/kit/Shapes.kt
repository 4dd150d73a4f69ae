package company.thetool.everything.ui.kit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Squircle — continuous corner with radius `radius`.
 */
fun Squircle(radius: Dp): Shape = ContinuousShape(radius)

/**
 * Floating card corners: the top corners use a fixed 37 dp radius, the bottom
 * corners are made concentric with the card's inset (`Metrics.cardInset`).
 */
val floatingCardShape: Shape
    get() = ContinuousShape(
        37.dp,
        37.dp,
        Metrics.concentric(Metrics.cardInset),
        Metrics.concentric(Metrics.cardInset),
    )

/**
 * 50 is a percentage of the shorter side, so a 40×120 dp box gets 20 dp corners. Built once and
 * shared, unlike floatingCardShape.
 */
private val capsuleShape: Shape = RoundedCornerShape(50)

/** Capsule shape: corner radius = half the length of the shorter side. */
val capsule: Shape get() = capsuleShape
