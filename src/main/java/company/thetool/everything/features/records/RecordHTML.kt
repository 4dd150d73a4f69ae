package company.thetool.everything.features.records

/** Minimal HTML entity decode for a handful of common entities. Kept
 *  mechanical and total — it never throws on a value with no entities in it.
 *  Entities are replaced in list order. */
object RecordHTML {
    fun decode(s: String): String {
        val pairs = listOf(
            "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"",
            "&#39;" to "'", "&apos;" to "'", "&nbsp;" to " ", "&amp;" to "&"
        )
        // "&amp;" is replaced last, so an entity it produces stays as literal text:
        // "&amp;lt;" becomes "&lt;".
        return pairs.fold(s) { acc, (entity, ch) -> acc.replace(entity, ch) }
    }

}
