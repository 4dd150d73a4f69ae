/*
 * Splits agent message text into inline nodes: plain text, code, records, fields, internal links
 * and source links. Each pass of the loop takes the earliest pattern match, emits the text before
 * it, converts the match, and continues after it. Bold, italic and strike call parse on their
 * inner text with the style widened, so nested markup keeps combined styles. Finally, neighbouring
 * source links with only separator text between them are folded into one Sources node.
 */
package company.thetool.everything.features.agent

object AgentInlineParser {
  fun parse(text: String, style: AgentTextStyle = AgentTextStyle()): List<AgentInlineNode> =
    mergeSourceRuns(nodes(text, style))

  private fun nodes(text: String, style: AgentTextStyle): MutableList<AgentInlineNode> {
    val nodes = mutableListOf<AgentInlineNode>()
    var rest = text
    while (rest.isNotEmpty()) {
      // When no pattern matches the remaining text, the loop ends and that text becomes one Text
      // node below.
      val token =
        patterns
          .mapNotNull { (kind, pattern) -> pattern.find(rest)?.let { kind to it } }
          .minByOrNull { it.second.range.first } ?: break
      val (kind, match) = token
      if (match.range.first > 0) nodes +=
        AgentInlineNode.Text(rest.substring(0, match.range.first), style)
      when (kind) {
        Kind.Code -> nodes += AgentInlineNode.Code(match.groupValue(1))
        Kind.Bold ->
          nodes += parse(match.groupValue(1), style.union(AgentTextStyle(bold = true)))
        Kind.Italic ->
          nodes += parse(match.groupValue(1), style.union(AgentTextStyle(italic = true)))
        Kind.Strike ->
          nodes += parse(match.groupValue(1), style.union(AgentTextStyle(strike = true)))
        // A fragment turns the link into a Field; otherwise AgentRecordCache decides between
        // Record and InternalLink. For example, [Acme](/company/<uuid>) with an unknown kind gives
        // InternalLink("/company/<uuid>"). Type, id and field are lowercased because the pattern
        // ignores case.
        Kind.Record -> {
          val label = match.groupValue(1)
          val type = match.groupValue(2).lowercase()
          val id = match.groupValue(3).lowercase()
          val field = match.groupValue(4).takeIf { it.isNotEmpty() }?.lowercase()
          nodes +=
            if (field != null) {
              AgentInlineNode.Field(type, id, field, label)
            } else if (AgentRecordCache.isRecordKind(type)) {
              AgentInlineNode.Record(type, id, label)
            } else {
              AgentInlineNode.InternalLink("/$type/$id", label, style)
            }
        }
        Kind.Link ->
          nodes +=
            AgentInlineNode.Source(AgentSourceRef(match.groupValue(2), match.groupValue(1)))
        Kind.Bare -> nodes += AgentInlineNode.Source(AgentSourceRef(match.groupValue(0), null))
      }
      // Every pattern consumes at least one character, so cutting past the match always shortens
      // rest and the loop ends.
      rest = rest.substring(match.range.last + 1)
    }
    if (rest.isNotEmpty()) nodes += AgentInlineNode.Text(rest, style)
    return nodes
  }

  private enum class Kind {
    Code,
    Bold,
    Italic,
    Strike,
    Record,
    Link,
    Bare,
  }

  /**
   * An optional group that did not take part, such as the field fragment, reads as empty text.
   */
  private fun MatchResult.groupValue(index: Int) = groups[index]?.value.orEmpty()

  /**
   * From each Source, separator Text nodes are skipped and the next Source is absorbed,
   * repeatedly; Source, ", ", Source, " and ", Source becomes one Sources of three refs. The
   * separators between them are dropped, while text after the last absorbed Source stays. A lone
   * Source is kept unchanged.
   */
  private fun mergeSourceRuns(nodes: List<AgentInlineNode>): List<AgentInlineNode> {
    val merged = mutableListOf<AgentInlineNode>()
    var i = 0
    while (i < nodes.size) {
      val first = nodes[i] as? AgentInlineNode.Source
      if (first == null) {
        merged += nodes[i]
        i++
        continue
      }
      val refs = mutableListOf(first.ref)
      var next = i + 1
      while (true) {
        var afterSeparators = next
        while (afterSeparators < nodes.size && nodes[afterSeparators].isSeparator())
          afterSeparators++
        val following = nodes.getOrNull(afterSeparators) as? AgentInlineNode.Source ?: break
        refs += following.ref
        next = afterSeparators + 1
      }
      if (refs.size > 1) {
        merged += AgentInlineNode.Sources(refs)
        i = next
      } else {
        merged += nodes[i]
        i++
      }
    }
    return merged
  }

  private fun AgentInlineNode.isSeparator() =
    this is AgentInlineNode.Text && separator.matches(text)

  /**
   * Matches only punctuation and whitespace with at most one "and" or "&", so empty text also
   * counts as a separator.
   */
  private val separator =
    Regex("^[\\s,;·|/–—-]*(?:and|&)?[\\s,;·|/–—-]*$", RegexOption.IGNORE_CASE)

  // The earliest match in the text wins; on a tie the pattern listed first wins.
  private val patterns =
    listOf(
      Kind.Code to Regex("`([^`]+)`"),
      Kind.Bold to Regex("\\*\\*([^*]+(?:\\*(?!\\*)[^*]*)*)\\*\\*"),
      Kind.Italic to Regex("(?<![\\w*])\\*([^*\\s][^*]*)\\*(?![\\w*])"),
      Kind.Strike to Regex("~~([^~]+)~~"),
      Kind.Record to
        Regex(
          "\\[([^\\]]+)\\]\\(/([a-z-]+)/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})(?:#([a-z_]+))?\\)",
          RegexOption.IGNORE_CASE,
        ),
      Kind.Link to Regex("\\[([^\\]]+)\\]\\((https?://[^)\\s]+)\\)"),
      Kind.Bare to Regex("https?://[^\\s<>()\\[\\]]*[^\\s<>()\\[\\].,;:!?'\"]"),
    )
}
