package company.thetool.everything.features.records

/** Maps an index to the key of the item at that index. */
fun itemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> key(items[i]) }
