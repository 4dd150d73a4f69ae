/*
 * Holds an agent pane's current visualization, widget config, title and started flag.
 */
package company.thetool.everything.features.insights

data class AgentPaneCurrent(val viz: String, val config: WidgetSpec.Config, val title: String, val started: Boolean)
