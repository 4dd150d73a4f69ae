/*
 * Fills a flow row with a document status pill, an optional source pill, and a visibility menu
 * bound to the document id.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.adaptive

class StatusPills(
  private val status: String,
  private val d: J,
  private val id: String,
) {
  @Composable
  fun FlowRowScope.Content() {
    DocumentStatusPill(status)
    // The source pill is left out entirely when the source text is null.
    val src = d["source"].text
    if (src != null) {
      CStatusPill(
        CStatus.sourceLabel(src),
        Adaptive.current(0xE5E0EEL.adaptive(0x3E3854L)),
      )
    }
    // A missing visibility value falls back to "workspace" before the menu sees it.
    val vis = d["visibility"].text ?: "workspace"
    CVisibilityMenu(id, vis)
  }
}
