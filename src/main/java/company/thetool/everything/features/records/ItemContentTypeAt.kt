package company.thetool.everything.features.records

/** Maps an index to the content type of the item at that index. */
fun itemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { i -> contentType(items[i]) }
