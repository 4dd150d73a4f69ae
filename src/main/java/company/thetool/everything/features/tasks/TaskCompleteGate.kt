/*
 * Holds a completion control's label and state; defaults give a visible, enabled "Done".
 */
package company.thetool.everything.features.tasks

data class TaskCompleteGate(
    val label: String = "Done",
    val enabled: Boolean = true,
    val hidden: Boolean = false,
)
