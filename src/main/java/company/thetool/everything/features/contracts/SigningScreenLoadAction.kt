/*
 * Holds a signing token together with the screen's Compose state holders, so the suspending load
 * can be started later by one call with no arguments. That call passes every captured value by
 * name to SigningScreenLoad and returns its result.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.snapshots.SnapshotStateMap

class SigningScreenLoadAction(
    private val token: String,
    private val signatures: SnapshotStateMap<String, Pair<String, String>>,
    private val title: androidx.compose.runtime.MutableState<String>,
    private val documentCompleted: androidx.compose.runtime.MutableState<Boolean>,
    private val recipientName: androidx.compose.runtime.MutableState<String>,
    private val fields: androidx.compose.runtime.MutableState<List<SignField>>,
    private val phase: androidx.compose.runtime.MutableState<SignPhase>,
    private val pdf: androidx.compose.runtime.MutableState<CPdfDocument?>,
    private val pdfError: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * Being suspend, this must run inside a coroutine. The state holders are passed as object
     * references, so any writes SigningScreenLoad makes to them appear wherever those holders are
     * read.
     */
    suspend operator fun invoke() = SigningScreenLoad(
        token = token,
        signatures = signatures,
        title = title,
        documentCompleted = documentCompleted,
        recipientName = recipientName,
        fields = fields,
        phase = phase,
        pdf = pdf,
        pdfError = pdfError,
    )
}
