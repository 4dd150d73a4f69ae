/*
 * Renders the one centred message shown in a drilldown list when no row is visible, telling apart
 * a period with no records from a search that filtered every record out.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class ReportDrilldownEmptyContent(private val records: List<JsonNode>,
        private val queryState: MutableState<String>) {
    @Composable
    public final fun LazyItemScope.invoke(): Unit {
        // An empty record list wins even when a query is typed; otherwise the query is quoted
        // back, so "tax" gives Nothing matches “tax”. Reading queryState.value here makes the text
        // recompose as the query changes.
        val line = if (records.isEmpty())
            "Nothing contributed to this number in this period."
        else
            "Nothing matches “" + queryState.value + "”."
        val textStyle = Type.sans(14.sp, color = Palette.secondary)
        Text(line,
            Modifier.fillMaxWidth().padding(vertical = 28.dp),
            textAlign = TextAlign.Center,
            style = textStyle)
    }
}
