/*
 * Describes one template variable with its key, label, category and placeholder.
 */
package company.thetool.everything.features.contracts

data class TBVariable(
    val key: String,
    val label: String,
    val category: String,
    val placeholder: String,
)
