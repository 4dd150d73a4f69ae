/*
 * Debounces autosave of a job's notes and next step. Each new pair cancels the pending save in
 * saveJob and launches a fresh one in scope, so a pair arriving within 700 ms replaces the earlier
 * one. savedNotes and savedNextStep hold the last persisted values. They decide both whether a
 * save starts and which keys the PATCH sends.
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
 * Collects (notes, nextStep) pairs and, after a short pause that restarts on
 * every new pair, persists only the fields that actually changed once the job
 * has loaded.
 */
internal class SaveFieldsCollector(
    private val scope: CoroutineScope,
    private val loaded: MutableState<Boolean>,
    private val savedNotes: MutableState<String>,
    private val savedNextStep: MutableState<String>,
    private val saveJob: MutableState<Job?>,
    private val id: String,
) : FlowCollector<Pair<String, String>> {

    override suspend fun emit(value: Pair<String, String>) {
        val (notes, nextStep) = value
        // Pairs that arrive before loaded is true are dropped, not queued.
        if (!loaded.value) return
        if (notes == savedNotes.value && nextStep == savedNextStep.value) return
        // Cancels a save that is still waiting or still in flight.
        saveJob.value?.cancel()
        saveJob.value = scope.launch {
            delay(700)
            // Holds only the changed keys, checked after the delay. If only notes differ, the body
            // is just notes.
            val body = buildMap<String, String> {
                if (notes != savedNotes.value) put("notes", notes)
                if (nextStep != savedNextStep.value) put("next_step", nextStep)
            }
            try {
                SettingsHTTP.patch("/api/job-board/jobs/$id", body)
                savedNotes.value = notes
                savedNextStep.value = nextStep
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                GrowthToasts.show("Failed to update", error = true)
            }
        }
    }
}
