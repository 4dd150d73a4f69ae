/*
 * Holds fourteen arguments and, whenever invoked as a () -> Unit, passes every one of them in
 * constructor order to sheetAction7. This lets a single callback object carry the whole sheet
 * context.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import java.time.Instant

/**
 * The flags, filter field, labels, entries, store and onDone are fixed when this object is built.
 * The state holders are shared, so their later changes reach sheetAction7.
 */
class RecordListSheetsLambda7(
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
    override fun invoke() = sheetAction7(
        firstFlag, secondFlag, filterField, labels, entries, store, onDone, firstTextState, secondTextState,
        thirdTextState, firstFlagState, instantState, textState, secondFlagState
    )
}
