package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.ErrorState
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.OatField
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Skeleton
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** The sequence builder: name, sending settings and the root steps, saved as they change. */
@Composable
fun SequenceBuilderScreen(id: String) {
    val scope = rememberCoroutineScope()
    val store = remember(id) { SeqBuilderStore(id, scope) }
    val adding = remember { mutableStateOf(false) }
    LaunchedEffect(id) { store.load() }
    DisposableEffect(store) { FlushOnDispose(store) }
    Page(title = if (store.saving) "Saving…" else if (store.isDirty) "Edited" else "Edit sequence") { padding ->
        when {
            store.failure != null && !store.loaded -> ErrorState(store.failure ?: "", modifier = Modifier.padding(padding))
            !store.loaded -> Skeleton(Modifier.padding(padding), rows = 4)
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = Metrics.gutter, end = Metrics.gutter,
                    top = padding.calculateTopPadding() + 8.dp, bottom = padding.calculateBottomPadding() + 56.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { OatField(store.name, { store.rename(it) }, label = "Name", placeholder = "Sequence name") }
                item {
                    val settings = J(store.settings)
                    SeqCard {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            FieldLabel("Owner")
                            SeqBuilderOwnerPicker(store)
                            FieldLabel("Timezone")
                            SeqBuilderTimezonePicker(settings, store)
                            FieldLabel("Send window")
                            SeqBuilderSendWindow(settings, store)
                            FieldLabel("Skip open tasks after")
                            SeqBuilderAutoSkipField(settings, store)
                        }
                    }
                }
                item { SeqCaption("Steps") }
                val roots = store.roots.sortedWith(SeqStepPositionComparator())
                items(roots.size, SeqItemsKey({ (it as SeqStep).id }, roots), SeqItemsContentType(SeqItemsDefaultContentType, roots)) { i ->
                    StepCard(store, roots[i], i, roots.size)
                }
                item {
                    OatButton(title = "Add step", symbol = Icon.plus, onClick = { adding.value = true })
                    GlassPicker(
                        open = adding.value,
                        onDismiss = { adding.value = false },
                        options = SeqSteps.all.map { PickerOption(id = it.value, label = it.label, icon = seqPickerIcon(it.value)) },
                        title = "Add step",
                        searchable = true,
                        onSelect = { adding.value = false; store.append(it.id) },
                    )
                }
            }
        }
    }
}

/** One root step: its kind, wait, copy or media, and move / delete. */
@Composable
private fun StepCard(store: SeqBuilderStore, step: SeqStep, index: Int, count: Int) {
    SeqCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            SeqStepIcon(step.stepType)
            Text(
                SeqSteps.label(step.stepType, step.label), Modifier.weight(1f),
                style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink),
            )
            if (index > 0) Box(Modifier.tap { store.moveRoot(step.id, index - 1) }) { IconView(Icon.chevronUp, 16.dp, "Move up", Palette.secondary) }
            if (index < count - 1) Box(Modifier.tap { store.moveRoot(step.id, index + 1) }) { IconView(Icon.chevronDown, 16.dp, "Move down", Palette.secondary) }
            Box(Modifier.tap { store.delete(step.id) }) { IconView(Icon.trash, 16.dp, "Delete step", Palette.danger) }
        }
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FieldLabel(if (step.stepType == "delay") "Wait" else "Wait before this step")
            SeqDurationField(step.delayMinutes, "0") { mins -> store.update(step.id) { it.copy(delayMinutes = mins ?: 0) } }
            val type = step.stepType
            when {
                type.endsWith("voice_note") || type.endsWith("_video") -> SeqMediaField(store, step)
                type in SeqTemplates.templateTypes -> {
                    val variant = remember(step.id) { mutableStateOf("A") }
                    val variants = SeqVariants.list(step.config)
                    val fields = SeqTemplates.fields(type).map { f -> CopyField.entries.first { it.key == f } }
                    TemplateSectionContent(variants.isNotEmpty(), true, store, step, variants, variant.value, { variant.value = it },
                        fields, null, "Content", null, null)(this)
                }
            }
        }
    }
}
