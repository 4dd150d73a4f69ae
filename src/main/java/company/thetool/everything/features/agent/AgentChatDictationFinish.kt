/*
 * Ends a dictation by joining its transcript onto dictationBase as the new draft, clearing
 * dictationStart and refocusing the composer.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import company.thetool.everything.ui.kit.Dictation

internal suspend fun finishDictation(
    dictation: Dictation,
    dictationBase: MutableState<String>,
    draft: MutableState<String>,
    dictationStart: MutableState<Long?>,
    composerFocus: FocusRequester,
) {
    val transcript = dictation.finish()
    draft.value = join(dictationBase.value, transcript)
    dictationStart.value = null
    // A failed focus request is swallowed, so the draft update still stands.
    runCatching { composerFocus.requestFocus() }
}
