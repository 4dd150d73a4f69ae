/*
 * Value type pairing a panel key and label with its viz list.
 */
package company.thetool.everything.features.insights

data class PanelDef(
    val key: String,
    val label: String,
    val viz: List<String>,
)
