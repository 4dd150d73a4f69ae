/*
 * Packages the arguments of one tasks-overlay draw as a DrawScope callback: the constructor
 * captures them, and each invocation forwards them, plus the scope it receives, to
 * drawTasksOverlay.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

class TasksOverlayDrawCallback(
    val color: Long,
    val title: String,
    val highlighted: Boolean,
    val offset: Long,
    val size: Long,
    val enabled: Boolean,
    val radius: Long,
    val progress: State<*>,
    val alpha: State<*>,
    val scale: State<*>,
) : Function1<DrawScope, kotlin.Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The progress, alpha and scale holders are forwarded as State objects and are not read
        // here.
        drawTasksOverlay(
            color,
            title,
            highlighted,
            offset,
            size,
            enabled,
            radius,
            progress,
            alpha,
            scale,
            drawScope
        )
    }
}
