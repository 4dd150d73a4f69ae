/*
 * Orders conversations by lastMessageAt in descending string order by swapping the arguments; null
 * timestamps sort after every non-empty one.
 */
package company.thetool.everything.features.brief

import kotlin.comparisons.compareValues

public class WaitingOnYouDescending : Comparator<WaitingConversation> {
  public override fun compare(left: WaitingConversation, right: WaitingConversation): Int = compareValues(right.lastMessageAt ?: "", left.lastMessageAt ?: "")
}
