/*
 * Debounces edits to a framework's detail fields and sends them as one PATCH. It collects strings
 * from a flow, and does nothing until `loaded` is true. Each value that differs from the last
 * saved one, while the name is not blank, cancels the pending job and shows "Saving...". It then
 * launches a coroutine in the shared scope that waits 700ms and sends the current values of all
 * field states to the endpoint for `id`. `saved` and "Saved" are set only after the request
 * returns.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SettingsHTTP
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Framework detail auto-save. Once loaded, each emitted value that differs from the last saved one
 * restarts a 700ms timer; when it elapses the PATCH fires.
 */
internal class FrameworkDetailAutoSaver(
    private val scope: CoroutineScope,
    private val loaded: MutableState<Boolean>,
    private val saved: MutableState<String>,
    private val name: MutableState<String>,
    private val saveJob: MutableState<Job?>,
    private val status: MutableState<String>,
    private val id: String,
    private val summary: MutableState<String>,
    private val description: MutableState<String>,
    private val example: MutableState<String>,
    private val source: MutableState<String>,
    private val kind: MutableState<String>,
    private val visibility: MutableState<String>,
    private val categories: MutableState<List<String>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (!loaded.value) return
        if (value == saved.value || name.value.isBlank()) return
        // Cancelling the previous job restarts the timer. Emits at 0ms and 300ms therefore send
        // only one request, at about 1000ms.
        saveJob.value?.cancel()
        status.value = "Saving..."
        saveJob.value = scope.launch {
            val now = value
            delay(700)
            try {
                SettingsHTTP.patch(
                    "/api/frameworks/$id",
                    mapOf(
                        "name" to name.value,
                        "summary" to summary.value,
                        "description" to description.value,
                        "example" to example.value,
                        "source" to source.value,
                        "kind" to kind.value,
                        "visibility" to visibility.value,
                        "category" to categories.value,
                    ),
                )
                // With the sent string recorded, a later emit of that same string returns early
                // instead of saving again.
                saved.value = now
                status.value = "Saved"
            } catch (e: CancellationException) {
                // Rethrown so that a cancellation by a newer edit ends quietly instead of clearing
                // status and showing the failure toast.
                throw e
            } catch (e: Exception) {
                status.value = ""
                GrowthToasts.show("Failed to save", error = true)
            }
        }
    }
}
