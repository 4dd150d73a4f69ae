package company.thetool.everything.features.records

object RecordLinks {
    // Device route for a record by entity + id, or null for an unknown kind.
    fun path(kind: String?, id: String): String? =
        when (kind) {
            "contact" -> "/people/$id"
            "company" -> "/companies/$id"
            "deal" -> "/deals/$id"
            "document" -> "/contracts/$id"
            else -> null
        }
}
