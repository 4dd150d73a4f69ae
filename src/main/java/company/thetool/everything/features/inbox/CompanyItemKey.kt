/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package company.thetool.everything.features.inbox

internal class CompanyItemKey(
  private val key: (index: Int, item: InboxCompany) -> Any,
  private val items: List<InboxCompany>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(index, items[index])
}
