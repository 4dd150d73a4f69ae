/*
 * Immutable description of one toggle row: identifiers, display strings and a fallback Boolean.
 */
package company.thetool.everything.features.settings

data class TaskToggleRow(
    val field: String,
    val id: String,
    val label: String,
    val hint: String,
    val on: String,
    val off: String,
    val fallback: Boolean,
)
