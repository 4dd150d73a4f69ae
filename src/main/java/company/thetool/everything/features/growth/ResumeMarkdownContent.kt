/*
 * Wraps an SJ value as a composable lambda that shows its "content" string, converted by
 * JobText.markdown, as 14sp text in the ink colour.
 */
package company.thetool.everything.features.growth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class ResumeMarkdownContent(
    private val r: SJ,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No maxLines is set, so the converted content is shown in full.
        Text(
            text = JobText.markdown(r.get("content").str),
            style = Type.sans(
                14.sp,
                color = Palette.ink,
            ),
        )
    }

}
