/*
 * Shows a five-second toast with an Undo action and, on the session coroutine scope, runs commit
 * after five seconds unless Undo was tapped first.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.AppSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Show toast with Undo; run [commit] after 5s unless undone. */
object CUndo {
    fun run(message: String, onUndo: () -> Unit, commit: suspend () -> Unit) {
        var undone = false
        CToasts.show(
            message, seconds = 5.0,
            action = "Undo" to { undone = true; onUndo() },
        )
        AppSession.scope.launch {
            delay(5_000)
            // Only the undone flag stops the commit, and any exception thrown by commit is caught
            // and dropped.
            if (!undone) runCatching { commit() }
        }
    }
}
