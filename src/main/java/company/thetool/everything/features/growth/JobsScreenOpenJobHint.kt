/*
 * Shows a centered, muted hint inside a lazy list item, telling the user to open a job and tap
 * Create CV.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun LazyItemScope.JobsScreenOpenJobHint() {
    // With 30 dp horizontal padding after fillMaxWidth, the sentence wraps within the width minus
    // 60 dp. The 13 sp size and 50 percent alpha sit just below the 14 sp, 55 percent empty-state
    // text.
    Text(
        "Open a job and tap Create CV to have your agent tailor one.",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 30.dp),
        textAlign = TextAlign.Center,
        style = Type.sans(fontSize = 13.sp, color = Palette.ink.copy(alpha = 0.5f)),
    )
}
