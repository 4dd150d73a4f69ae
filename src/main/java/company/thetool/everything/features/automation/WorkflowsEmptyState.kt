/*
 * Renders the no-workflows empty state as a composable item for a lazy list. Its action slot
 * offers two paths. The primary pill opens the agent with a fixed prompt that names the connector
 * tools and a five-step build-then-activate process. The secondary capsule button calls
 * createWorkflow with the same scope and navigator this class holds.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette

import kotlinx.coroutines.CoroutineScope

/**
 * Built as a class implementing the item-content function type, so one instance can be passed
 * wherever a LazyItemScope item lambda is expected.
 */
internal class WorkflowsEmptyState(
    private val nav: AppNav,
    private val scope: CoroutineScope,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
  // The agent prompt ends on an open request line after a blank line, and context passes the
  // workflows route alongside it.
  EmptyState(
        icon = Icon.navWorkflows,
        title = "No workflows yet",
        message = "Trigger tasks, emails, sequence enrollment, assignments and any platform action from form submissions and record changes.",
        action = {
          // Primary: the workflow agent builds the whole multi-step flow for you.
          OatPill(
              label = "Build with agent",
              icon = Icon.sparkles,
              onClick = {
                nav.openAgent(
                  "Set up a workflow in everything for me, using the everything connector tools." +
                    "\n\nProcess: (1) call list_workflow_capabilities to see the trigger types, action types, condition/config shapes and my workspace's forms, sequences and teammates; (2) create_workflow; (3) set_workflow_nodes to build the steps, using condition nodes with met/not_met branches, delays and multiple actions as needed; (4) show me a short summary of what you built; (5) activate it with update_workflow({status:\"active\"}). If something I ask for isn't a curated action, use a run_tool step (check get_platform_action_schema for its arguments)." +
                    "\n\nHere's what I want the workflow to do:",
                  context = "/workflows",
                )
              },
          )
          // Secondary: create a workflow directly.
          GlassCapsuleButton(
              title = "New workflow",
              tint = Palette.ink,
              modifier = Modifier.height(38.dp),
              onClick = { createWorkflow(scope, nav) },
          )
        },
    )
    }
}
