/*
 * Snapshot of one loaded conversation; only messages and reply are required, other fields default
 * to null or empty.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.data.GmailMessage

data class InboxThread(
	val messages: List<InboxMessage>,
	val subject: String? = null,
	val reply: InboxReplyPath,
	val context: Map<String, String> = emptyMap(),
	val emailMessages: List<GmailMessage> = emptyList(),
)
