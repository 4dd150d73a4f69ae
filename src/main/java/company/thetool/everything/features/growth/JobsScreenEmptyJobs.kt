/*
 * Shows one centered line saying no jobs match, as an extension on LazyItemScope so it can only be
 * emitted as an item inside a lazy list.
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
internal fun LazyItemScope.JobsScreenEmptyJobs() {
    // The text centers only because fillMaxWidth and TextAlign.Center are paired; the 40 dp
    // vertical padding and 55 percent ink alpha keep it muted.
    Text(
        "No jobs match.",
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        textAlign = TextAlign.Center,
        style = Type.sans(fontSize = 14.sp, color = Palette.ink.copy(alpha = 0.55f)),
    )
}
