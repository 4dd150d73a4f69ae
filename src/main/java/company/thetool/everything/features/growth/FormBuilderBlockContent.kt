package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One block in the builder: tapping a field opens it for editing, tapping
 *  the button starts renaming it with its current label. */
@Composable
internal fun FormBuilderBlockContent(
    block: FBBlock,
    editing: MutableState<FBField?>,
    buttonLabel: MutableState<String>,
    renamingButton: MutableState<Boolean>,
) {
    // The label is set before the renaming flag, so renaming starts with the button's current
    // text.
    BlockView(
        block,
        { editing.value = it },
        { buttonLabel.value = it; renamingButton.value = true },
    )
}
