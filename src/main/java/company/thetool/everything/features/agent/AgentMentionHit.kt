/*
 * Holds a record search hit and builds from it an AgentRunMention of kind "record", using the name
 * as the mention name and, prefixed with "@", as its token.
 */
package company.thetool.everything.features.agent

/** A record hit that can be turned into an `@` mention. */
data class AgentMentionHit(
  val id: String,
  val recordType: String,
  val label: String,
  val name: String,
  val href: String,
  val subtitle: String?,
  val imageUrl: String?,
  val domain: String?,
  val prefix: Boolean,
) {
  val mention: AgentRunMention
    get() =
      AgentRunMention(
        id = id,
        name = name,
        token = "@$name",
        kind = "record",
        recordType = recordType,
        href = href,
        domain = domain,
        imageUrl = imageUrl,
      )
}
