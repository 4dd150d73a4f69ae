package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun reportCustomTabDelete(path: String, onDeleted: () -> Unit) {
    try {
        InsightService.delete(path)
        Haptic.success()
        // Reached only if delete and haptic don't throw; otherwise the toast shows unless cancelled.
        onDeleted()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Toasts.error("Couldn't delete the report")
    }
}
