/*
 * Packages one section's key, the section itself, the list of sections and the shared editing and
 * draft states into a no-argument callback that runs summarySectionCommit.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

class SummarySectionCommitAction(
    val key: String,
    val section: MtgNoteSection,
    val editingKeyState: MutableState<*>,
    val onSectionsChange: Function2<*, *, *>,
    val docSections: List<*>,
    val draftState: MutableState<*>,
) : Function0<Any?> {
    /**
     * The fields are star-typed and the result is Any?, so whatever summarySectionCommit returns
     * is passed back to the caller as is.
     */
    override fun invoke(): Any? {
        return summarySectionCommit(this.key, this.section, this.editingKeyState, this.onSectionsChange, this.docSections, this.draftState)
    }
}
