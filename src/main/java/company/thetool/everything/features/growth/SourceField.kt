/*
 * Renders a 200dp wide text field bound to the shared source state. Each change is written
 * straight into that state, and the text is aligned to the end of the field.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type

/**
 * Source field, right-aligned.
 */
internal class SourceField(private val source: MutableState<String>) {
    @Composable
    operator fun invoke() {
        PlainField(
            value = source.value,
            onValueChange = { source.value = it },
            placeholder = "Book, person, your own testing",
            modifier = Modifier.width(200.dp),
            textStyle = Type.sans(15.sp).copy(textAlign = TextAlign.End),
        )
    }
}
