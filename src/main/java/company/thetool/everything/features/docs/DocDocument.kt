/*
 * Groups blocks, string-keyed lists and a leading string, each defaulting to empty, with no
 * serialization annotation.
 */
package company.thetool.everything.features.docs

data class DocDocument(val blocks: List<DocBlock> = emptyList(), val lists: Map<String, DocOriginalList> = emptyMap(), val leading: String = "")
