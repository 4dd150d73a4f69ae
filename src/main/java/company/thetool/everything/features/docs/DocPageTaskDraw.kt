/*
 * Holds a task block's state, three colors as Long and a progress State, and passes them with the
 * DrawScope to docPageDraw when invoked as a draw callback.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class DocPageTaskDraw(
    private val taskState: DocTaskState,
    private val firstColor: Long,
    private val secondColor: Long,
    private val thirdColor: Long,
    private val progress: State<Float>,
) : Function1<Any?, Any?> {
    /**
     * Progress is passed as the State itself, so its current value is left for docPageDraw to
     * read.
     */
    override fun invoke(drawScope: Any?): Any? = docPageDraw(
        taskState,
        firstColor,
        secondColor,
        thirdColor,
        progress,
        drawScope as DrawScope,
    )
}
