/*
 * Binds the note sections, the section-change callback and two mutable states into a no-argument
 * action that hands them to summaryDocCommit.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class SummaryDocCommitAction(
    internal val onSectionsChange: Function2<List<MtgNoteSection>, MtgNotesEdit, Unit>,
    internal val docSections: List<MtgNoteSection>,
    internal val editingKey: MutableState<String>,
    internal val draft: MutableState<String>,
) : Function0<Unit> {
    /**
     * It passes the MutableState holders themselves, not their values, so summaryDocCommit can
     * read editingKey and draft as they are at invoke time.
     */
    override fun invoke() {
        return summaryDocCommit(this.onSectionsChange, this.docSections, this.editingKey, this.draft)
    }
}
