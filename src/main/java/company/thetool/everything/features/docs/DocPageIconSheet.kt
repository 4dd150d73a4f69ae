package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.DocPageIconSheet(
    store: DocEditorStore,
    sheetState: MutableState<DocSheet?>,
) {
    // Picking stores the icon first, then sets the sheet state to null.
    DocIconPickerSheet(
        current = store.icon,
        onPicked = {
            store.updateIcon(it)
            setSheet(sheetState, null)
        },
    )
}
