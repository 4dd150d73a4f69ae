/*
 * Builds an editor sheet's body as an object that is itself a composable function of ColumnScope,
 * so callers can pass it wherever a sheet expects column content. Calling it lays out the header,
 * then a scrollable field column, then the save bar, in that order. The caller owns the confirming
 * state: the Delete row only sets it to true, and onDelete only decides whether that row appears.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/**
 * The standard editor-sheet body: a titled header, a scrollable stack of [fields]
 * (plus a danger-styled Delete button when [onDelete] is non-null, which sets
 * [confirming]), and a pinned ink save bar, disabled while saving or when [canSave]
 * is false.
 */
internal class EditorSheetContent(
    private val title: String,
    private val onDismiss: () -> Unit,
    private val saving: Boolean,
    private val canSave: Boolean,
    private val onSave: () -> Unit,
    private val fields: @Composable ColumnScope.() -> Unit,
    private val onDelete: (() -> Unit)?,
    private val confirming: MutableState<Boolean>,
    private val saveLabel: String,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Running the body with the scope as receiver is what makes the ColumnScope-only weight
     * modifier available below.
     */
    @Composable override fun invoke(scope: ColumnScope) = with(scope) {
        SheetHeader(title, onDismiss)
        // Weight with fill = false lets this column take only the height its fields need when
        // short, and shrink and scroll when they are tall, so the save bar below is not pushed off
        // the sheet.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(Metrics.gutter).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start,
        ) {
            // Fields are emitted inside this Column's scope, so each one gets the 18dp spacing.
            fields()
            // The row is skipped entirely when onDelete is null.
            onDelete?.let {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 44.dp)
                        .background(Palette.danger.copy(alpha = 0.08f), capsule)
                        .tap { confirming.value = true },
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.trash, size = 14.dp, color = Palette.danger)
                    Text("Delete", style = Type.sans(15.sp, FontWeight.Medium, Palette.danger))
                }
            }
        }
        // One flag drives both the dimming and the tap. For example, saving = true with canSave =
        // true gives false, so the bar draws at 0.35 alpha.
        val enabled = !saving && canSave
        // This Box sits outside the scrolling column, so it stays pinned at the bottom while the
        // fields scroll.
        Box(
            Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 14.dp)
                .fillMaxWidth().height(50.dp)
                .background(Palette.ink.copy(alpha = if (enabled) 1f else 0.35f), capsule)
                .tap(enabled = enabled, onClick = onSave),
            contentAlignment = Alignment.Center,
        ) {
            // "Saving..." replaces saveLabel whenever saving is true, whatever canSave is.
            Text(
                if (saving) "Saving..." else saveLabel,
                style = Type.sans(16.sp, FontWeight.SemiBold, Palette.onInk),
            )
        }
    }
}
