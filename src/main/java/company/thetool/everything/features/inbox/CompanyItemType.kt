package company.thetool.everything.features.inbox

internal class CompanyItemType(
  private val items: List<InboxCompany>,
) : Function1<Int, Any?> {
  // All rows share the same content type.
  override fun invoke(index: Int): Any? {
    // The lookup still throws for an index out of range.
    items[index]
    return null
  }
}
