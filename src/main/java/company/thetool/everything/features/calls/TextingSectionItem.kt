package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Draws the Texting section as a lazy-list item, showing the current default SMS number from
 * smsDefault.
 */
internal class TextingSectionItem(
    private val list: List<JsonObject>,
    private val scope: CoroutineScope,
    private val smsDefault: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        SectionCard("Texting", "Which number your outbound texts are sent from.") {
            val s = smsDefaultValue(smsDefault)
            // The local default is set first so the choice shows at once; saving runs afterwards
            // in scope.
            Texting(list, s) { value -> setSmsDefault(smsDefault, value); scope.launch { saveSmsDefault(value) } }
        }
    }
}
