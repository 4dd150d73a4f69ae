/*
 * Wraps a fixed message so it can be invoked as a lazy-list row, drawing it as 13sp sans text in
 * the palette's danger colour.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * The message is fixed at construction, so showing a different error needs a new instance.
 */
internal class ErrorTextItem(private val message: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            message,
            style = Type.sans(13.sp, color = Palette.danger)
        )
    }
}
