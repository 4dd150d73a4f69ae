/*
 * Holds a list of inbox conversations with an index and a total.
 */
package company.thetool.everything.features.inbox

data class InboxStackModel(
    val items: List<InboxConversation>,
    val index: Int,
    val total: Int,
)
