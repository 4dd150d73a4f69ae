package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette

/**
 * The display status of one routine run, as a label and a color. A run's own
 * `status` is a machine word (`failed`, `pending`, ...) and a `failed` run's
 * `error_code` is one too — neither of which belongs in front of a person.
 */
data class RoutineRunStatus(val label: String, val color: Color, val live: Boolean) {
  companion object {
    @Composable
    fun of(run: J): RoutineRunStatus? {
      val status = run["status"].text ?: return null
      // A missing or blank status gives null above. Both pending and claimed show as Queued and
      // count as live, like running. An unknown status is shown as its raw word.
      return when (status) {
        "running" -> RoutineRunStatus("Running", amberDot, live = true)
        "succeeded" -> RoutineRunStatus("Done", Palette.sage, live = false)
        "failed" ->
          RoutineRunStatus(
            when (run["error_code"].text) {
              "timeout" -> "Missed your Mac"
              "interrupted" -> "Stopped partway"
              else -> "Failed"
            },
            Color.Red,
            live = false,
          )

        "cancelled" -> RoutineRunStatus("Cancelled", Palette.ink.copy(alpha = 0.3f), live = false)
        "pending", "claimed" -> RoutineRunStatus("Queued", amberDot, live = true)
        else -> RoutineRunStatus(status, Palette.ink.copy(alpha = 0.3f), live = false)
      }
    }

    /** Just the label that [of] would give, without a color. */
    fun label(run: J): String? {
      // This must give the same labels as of, which repeats this mapping.
      val status = run["status"].text ?: return null
      return when (status) {
        "running" -> "Running"
        "succeeded" -> "Done"
        "failed" ->
          when (run["error_code"].text) {
            "timeout" -> "Missed your Mac"
            "interrupted" -> "Stopped partway"
            else -> "Failed"
          }

        "cancelled" -> "Cancelled"
        "pending", "claimed" -> "Queued"
        else -> status
      }
    }
  }
}
