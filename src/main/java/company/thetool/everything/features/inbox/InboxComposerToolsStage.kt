/*
 * Uploads one staged composer file and tracks it in the tools' state under its item id: progress,
 * then the stored path, or an error and removal.
 */
package company.thetool.everything.features.inbox

import kotlinx.coroutines.launch

internal class InboxComposerToolsStage(
    private val file: ComposerFile,
    private val tools: InboxComposerTools,
    private val item: StagedFile,
) {
    suspend operator fun invoke() {
        try {
            val att = InboxComposerService.uploadMessageAttachment(file) { p ->
                // Progress updates are posted back onto the tools scope.
                tools.scope.launch { tools.update(item.id) { it.copy(progress = p) } }
            }
            // On success, progress is set to 1f whatever the last callback reported.
            tools.update(item.id) { it.copy(storagePath = att, progress = 1f) }
        } catch (e: Exception) {
            tools.say(e.message ?: "Upload failed", error = true)
            tools.remove(item.id)
        }
    }
}
