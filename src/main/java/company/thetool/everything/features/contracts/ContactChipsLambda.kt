package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton

/**
 * Shows one removable chip per picked contact, followed by an "Add" button that opens the person
 * picker. With an empty list, only the button appears.
 */
internal class ContactChipsLambda(
    private val contactsDelegate: MutableState<List<CPickedRecord>>,
    private val picker: MutableState<CRecordKind?>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                908125805,
                changed,
                -1,
                "company.thetool.everything.features.contracts.CUploadForm.<anonymous>.<anonymous>.<anonymous> (ContractsNew.kt:289)"
            )
        }
        // The chips sit in their own group, so a changing number of chips does not shift the
        // groups that follow.
        composer.startReplaceGroup(1961236738)
        for (c in contactsDelegate.value) {
            composer.startReplaceGroup(2077756507)
            // Records are compared by instance, so a new record object rebuilds its remove handler
            // even when its id is unchanged.
            val recordChanged = composer.changedInstance(c)
            var onRemove = composer.rememberedValue()
            if (recordChanged || onRemove === Composer.Empty) {
                // Removal filters by id, so every picked entry sharing this id is dropped at once.
                onRemove = {
                    contactsDelegate.value = contactsDelegate.value.filter { it.id != c.id }
                }
                composer.updateRememberedValue(onRemove)
            }
            composer.endReplaceGroup()
            CChip(
                c.name,
                onRemove as () -> Unit,
                rememberComposableLambda(-1672908500, true, ContactAvatarLambda(c), composer, 54),
                composer,
                0x180,
                0
            )
        }
        composer.endReplaceGroup()
        val icon = Icon.plus
        composer.startReplaceGroup(1961241995)
        var onAdd = composer.rememberedValue()
        // The add handler uses nothing from the loop, so it is built once and then reused.
        if (onAdd === Composer.Empty) {
            onAdd = {
                picker.value = CRecordKind.Person
            }
            composer.updateRememberedValue(onAdd)
        }
        composer.endReplaceGroup()
        OatButton(
            "Add",
            icon,
            false,
            false,
            null,
            onAdd as () -> Unit,
            composer,
            0x30036,
            28
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
