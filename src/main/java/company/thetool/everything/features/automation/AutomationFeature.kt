/*
 * Routes automation hrefs to screens: the first path part picks skills, routines or workflows, and
 * the part count picks the list (one part) or the item view (two). Only workflows accept a third
 * part, "edit"; every other shape returns null.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/** Skills, routines and workflows. */
object AutomationFeature : Feature() {
  override val id = "automation"
  override fun screen(href: Href): Screen? {
    val parts = href.parts
    return when (parts.firstOrNull()) {
      "skills" -> when (parts.size) {
        1 -> Screen { SkillsScreen() }
        2 -> Screen { SkillDetailScreen(parts[1]) }

        else -> null
      }
      "routines" -> when (parts.size) {
        1 -> Screen { RoutinesScreen() }
        2 -> Screen { RoutineDetailScreen(parts[1]) }

        else -> null
      }
      "workflows" -> when (parts.size) {
        1 -> Screen { WorkflowsScreen() }
        // Example: workflows/abc opens the runs of workflow abc, not its builder.
        2 -> Screen { WorkflowRunsScreen(parts[1]) }
        // The builder for one workflow: workflows/<id>/edit.
        3 ->
          if (parts[2] == "edit") {
            Screen { WorkflowBuilderScreen(parts[1]) }
          } else {
            null
          }

        else -> null
      }

      else -> null
    }
  }
}
