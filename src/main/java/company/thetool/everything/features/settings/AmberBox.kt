/*
 * Draws a full-width rounded panel with a tinted fill and a 1.dp border. It stacks an optional
 * title row, the required detail text and optional caller content. Fill and border colors come
 * from two shared file-level values, resolved through Adaptive.current at composition.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive

private val amberFill = adaptive(0xFFFBEB, 0x2E2614)
private val amberBorder = adaptive(0xFCE7A6, 0x5C4A1E)

@Composable
fun AmberBox(
    title: String? = null,
    detail: String,
    warn: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    // Fill and border share the 12.dp shape so the outline follows the filled corners. Padding
    // comes last, so it insets the children without shrinking the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Adaptive.current(amberFill), ContinuousShape(12.dp))
            .border(1.dp, Adaptive.current(amberBorder), ContinuousShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A null title skips the whole row, icon included, so warn has no effect without a title.
        title?.let { t ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (warn) {
                    IconView(asset = SG.alertTriangle, size = 13.dp, color = Palette.ink)
                }
                Text(text = t, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            }
        }
        Text(
            text = detail,
            style = Type.sans(size = 13.sp, color = Palette.secondary, lineHeight = 18.sp),
        )
        // This top padding adds to the column's 4.dp spacing, leaving 8.dp above the content.
        content?.let {
            Box(modifier = Modifier.padding(top = 4.dp)) { it() }
        }
    }
}
