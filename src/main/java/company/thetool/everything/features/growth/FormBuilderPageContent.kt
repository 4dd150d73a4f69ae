/*
 * Renders one of three states read from the model: a skeleton until loading ends, a not-found
 * message, or the editable form. The caller owns the `MutableState` holders and passes them in, so
 * taps here only flip those flags (`editing`, `buttonLabel` with `renamingButton`, `adding`) and
 * the caller reacts to them. Title, reorder and delete edits go straight to the model, along with
 * the coroutine scope, which it uses for saving. Each recomposition reads `model.mode` again, so
 * switching to read-only order removes the menus and the add row at once.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SkelDetailPage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the form builder page: the title field, the block list with a
 * tap action and a reorder/delete menu per block, and the row that starts
 * adding a block. In [FormBuilderModel.Mode.ReadOnlyOrder] the blocks are
 * shown without their menu and the add row is hidden.
 */
internal class FormBuilderPageContent(
    private val model: FormBuilderModel,
    private val scope: CoroutineScope,
    private val editing: MutableState<FBField?>,
    private val buttonLabel: MutableState<String>,
    private val renamingButton: MutableState<Boolean>,
    private val adding: MutableState<Boolean>,
) {

    @Composable
    fun Content(outer: PaddingValues) {
        // The scroll modifier comes before the padding, so the padding scrolls with the content.
        // The top adds 8dp to the outer inset. The bottom adds 120dp beyond the inset, which
        // leaves room to scroll the add row above it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = outer.calculateTopPadding() + 8.dp, bottom = outer.calculateBottomPadding() + 120.dp).padding(horizontal = Metrics.gutter)) {
            // `loaded` is checked first, so the skeleton shows until loading ends whatever `found`
            // holds.
            if (!model.loaded) SkelDetailPage()
            else if (!model.found) {
                Text(
                    "This form was deleted or you don't have access to it.",
                    Modifier.fillMaxWidth().padding(vertical = 60.dp),
                    textAlign = TextAlign.Center,
                    style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.55f)),
                )
            } else {
                PlainField(
                    model.title, {
                        // Newlines are stripped before the model is updated, so pasting "a\nb"
                        // stores "ab". The field can still wrap to four lines.
                        model.title = it.replace("\n", "")
                        // Runs after the assignment, so `titleChanged` sees the new title.
                        model.titleChanged(scope)
                    },
                    "Untitled form",
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    Type.sans(28.sp, FontWeight.Bold, Palette.ink), false, maxLines = 4,
                )

                // Only this mode adds the notice; the menus and the add row below are hidden under
                // the same check.
                if (model.mode == FormBuilderModel.Mode.ReadOnlyOrder) {
                    Text(
                        "This form's saved layout and its fields disagree, so blocks stay where they are. Fields can still be changed.",
                        style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f)),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }

                model.blocks.forEachIndexed { index, block ->
                    val menuOpen = remember(block) { mutableStateOf(false) }
                    // Built once, so both branches render the block the same way.
                    val content: @Composable () -> Unit = { FormBuilderBlock(block, editing, buttonLabel, renamingButton) }
                    if (model.mode != FormBuilderModel.Mode.ReadOnlyOrder) {
                        GlassMenu(
                            open = menuOpen,
                            onTap = {
                                when (val k = block.kind) {
                                    is FBKind.Field -> editing.value = k.f
                                    is FBKind.Button -> {
                                        // The current label is copied first, so the rename UI
                                        // starts from it when the flag turns on.
                                        buttonLabel.value = k.label
                                        renamingButton.value = true
                                    }
                                    // Other blocks open their menu on tap.
                                    else -> menuOpen.value = true
                                }
                            },
                            content = content,
                        ) {
                            // With three blocks, index 0 gets no "Move up" and index 2 gets no
                            // "Move down". A single block offers only Delete.
                            if (index > 0) item("Move up", Icon.chevronUp) { model.move(index, -1, scope) }
                            if (index < model.blocks.size - 1) item("Move down", Icon.chevronDown) { model.move(index, 1, scope) }
                            item("Delete", Icon.trash, danger = true) { model.remove(index, scope) }
                        }
                    } else {
                        // No `GlassMenu` here, so this screen adds no tap action or menu. The
                        // shared state is still passed to `FormBuilderBlock`.
                        content()
                    }
                }

                if (model.mode != FormBuilderModel.Mode.ReadOnlyOrder) {
                    Row(
                        Modifier.fillMaxWidth().height(44.dp).padding(top = 8.dp).tap(onTap = { adding.value = true }),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconView(Icon.plus, 14.dp, tint = Palette.ink.copy(alpha = 0.4f))
                        // An empty form shows "Add a field or text"; any block switches the label
                        // to "Add a block".
                        Text(
                            if (model.blocks.isEmpty()) "Add a field or text" else "Add a block",
                            style = Type.sans(15.sp, color = Palette.ink.copy(alpha = 0.4f)),
                        )
                    }
                }
            }
        }
    }
}
