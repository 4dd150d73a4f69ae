/*
 * Holds comments and their authors; each list defaults to empty when absent.
 */
package company.thetool.everything.features.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocCommentsPayload(val comments: List<DocComment> = emptyList(), val authors: List<DocCommentAuthor> = emptyList())
