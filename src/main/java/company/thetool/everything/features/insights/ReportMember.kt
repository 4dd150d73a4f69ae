/*
 * Immutable value holding a member's id, name and optional avatar.
 */
package company.thetool.everything.features.insights

data class ReportMember(val id: String, val name: String, val avatar: String?)
