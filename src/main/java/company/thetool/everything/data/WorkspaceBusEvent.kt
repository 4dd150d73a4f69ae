/*
 * Holds one bus notice; reconnect "inbox" events carry only a scope, without entity or ids.
 */
package company.thetool.everything.data

data class WorkspaceBusEvent(
    val scope: String,
    val entity: String? = null,
    val ids: List<String>? = null,
)
