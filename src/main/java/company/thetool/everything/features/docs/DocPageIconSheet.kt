/*
 * Fills the icon sheet's column with two ways to set the page icon: choosing from the picker, or
 * uploading an image chosen through the system content picker. Both paths end by calling
 * store.updateIcon and then clearing sheetState, which closes the sheet. The uploading flag is
 * shared between the launcher callback, which sets it, and the label below, which it relabels and
 * disables while true.
 */
package company.thetool.everything.features.docs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.DocPageIconSheet(
    store: DocEditorStore,
    sheetState: MutableState<DocSheet?>,
) {
    // Picking an icon saves it before clearing the sheet state, so the choice is stored even
    // though the sheet then leaves the screen.
    DocIconPickerSheet(
        current = store.icon,
        onPicked = {
            store.updateIcon(it)
            setSheet(sheetState, null)
        },
    )
    // An image from the phone goes up to the workspace's icons and becomes the page's icon.
    val context = LocalContext.current
    // This scope is tied to the composition, so an upload launched here is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    // GetContent gives null when the user backs out without choosing, and then nothing happens.
    val image = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set before launching so the label switches to "Uploading…" and taps are disabled,
            // blocking a second pick during the upload.
            uploading.value = true
            scope.launch { DocIconUpload(context, uri, { url -> store.updateIcon(url); setSheet(sheetState, null) }, uploading)(scope) }
        }
    }
    Text(
        if (uploading.value) "Uploading…" else "Upload an image",
        Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp).tap(enabled = !uploading.value) { image.launch("image/*") },
        style = Type.sans(14.sp, color = Palette.accent),
    )
}
