/*
 * Packs fourteen captured arguments into a no-argument function object, so it can be passed where
 * a () -> Unit callback is expected. Each call forwards all of them, in constructor order, to
 * sheetAction5.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import java.time.Instant

/**
 * The MutableState arguments are held by reference, so sheetAction5 sees the caller's state as it
 * is at call time. The plain values stay fixed from construction.
 */
class RecordListSheetsLambda5(
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val filterField: RecordFilterField?,
    private val labels: Map<String, String>,
    private val entries: List<Pair<String, String>?>,
    private val store: RecordListStore,
    private val onDone: () -> Unit,
    private val firstTextState: MutableState<String?>,
    private val secondTextState: MutableState<String?>,
    private val thirdTextState: MutableState<String?>,
    private val firstFlagState: MutableState<Boolean>,
    private val instantState: MutableState<Instant?>,
    private val textState: MutableState<String>,
    private val secondFlagState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = sheetAction5(
        firstFlag, secondFlag, filterField, labels, entries, store, onDone, firstTextState, secondTextState,
        thirdTextState, firstFlagState, instantState, textState, secondFlagState
    )
}
