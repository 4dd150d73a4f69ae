package company.thetool.everything.ui.kit

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max

/**
 * Horizontal scroll state of a pinned-column table.
 *
 * The x lives in a plain Animatable instead of a ScrollState so it can be
 * animated from code.
 */
class PinnedTableScroll {
	val x = Animatable(0f)
	var viewport by mutableFloatStateOf(0f)
	var content by mutableFloatStateOf(0f)
	/**
	 * Clamped at zero so content narrower than its viewport never scrolls; content 800 in a 1000
	 * viewport gives 0.
	 */
	val maxX: Float get() = max(0f, content - viewport)
}
