package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state createPickerRecord needs so it can be called later with no arguments; the
 * three MutableStates are read live when it runs.
 */
private class CreatePickerRecordAction(private val scope: CoroutineScope,
                                          private val search: MutableState<String>,
                                          private val kind: CRecordKind,
                                          private val onPick: (CPickedRecord) -> Unit,
                                          private val onDismiss: () -> Unit,
                                          private val newName: MutableState<String>,
                                          private val creating: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() = createPickerRecord(
        scope = scope,
        search = search,
        kind = kind,
        onPick = onPick,
        onDismiss = onDismiss,
        newName = newName,
        creating = creating,
    )
}
