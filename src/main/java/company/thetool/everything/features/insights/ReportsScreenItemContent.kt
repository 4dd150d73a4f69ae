package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header item of the reports list: range controls for built-in reports, the tab strip and the tab content.
internal class ReportsScreenItemContent(
    private val model: ReportsModel,
    private val customRange: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Gutter(Modifier.padding(top = 8.dp)) {
            // Controls appear only for built-in reports. Both Controls and TabContent set the same
            // customRange flag, while the strip's "+" sets creating instead.
            if (model.isBuiltIn) {
                Controls(model) { customRange.value = true }
            }
            TabStrip(model) { creating.value = true }
            TabContent(model) { customRange.value = true }
        }
    }
}
