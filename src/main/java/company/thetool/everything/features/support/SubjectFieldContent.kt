/*
 * Renders the subject input, asking for focus when it appears, and writes each edit back to the
 * shared subject state.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.BrandField

internal class SubjectFieldContent(private val subject: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The remembered callback stays the same lambda across recompositions and writes to the
        // state object captured on the first composition.
        BrandField(
            value = subject.value,
            onValueChange = remember { { value: String -> subject.value = value } },
            placeholder = "Brief summary of the issue",
            autoFocus = true,
        )
    }
}
