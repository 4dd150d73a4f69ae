/*
 * Packages saveSections as a function object of type (List<MtgNoteSection>, MtgNotesEdit) -> Unit.
 * The screen's scope, transcript, id, pending-edit list and propagation states are captured once,
 * and callers supply only the sections and the edit.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Forwards edited note sections to the screen's saveSections function.
internal class SaveSectionsHandler(
    private val scope: CoroutineScope,
    private val transcript: MutableState<MtgTranscript?>,
    private val id: String,
    private val pendingEdits: MutableList<MtgNotesEdit>,
    private val propagateJob: MutableState<Job?>,
    private val propagating: MutableState<Boolean>,
) : (List<MtgNoteSection>, MtgNotesEdit) -> Unit {
    override fun invoke(sections: List<MtgNoteSection>, edit: MtgNotesEdit) {
        // Every call hands saveSections the same captured holders, so repeated saves share one
        // pendingEdits list and one propagateJob and propagating state.
        saveSections(
            scope, transcript, id, pendingEdits, propagateJob, propagating,
            sections, edit,
        )
    }
}
