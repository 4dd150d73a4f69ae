package company.thetool.everything.features.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Page header; tapping the icon opens the icon sheet. */
@Composable
internal fun LazyItemScope.DocPageHeaderItem(
    store: DocEditorStore,
    sheetState: MutableState<DocSheet?>,
) {
    // Sets the sheet to DocSheet.Icon, and DocPageIconSheet sets it back to null after a pick.
    DocHeader(
        store = store,
        onPickIcon = { setSheet(sheetState, DocSheet.Icon) },
    )

}
