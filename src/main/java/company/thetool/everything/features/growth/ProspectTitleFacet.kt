package company.thetool.everything.features.growth

/**
 * A labelled filter option: its display [label], its [value], the keyword
 * [terms] it expands to, and an optional second keyword list [sn].
 */
class ProspectTitleFacet(
    val label: String,
    val value: String,
    val terms: List<String>,
    val sn: List<String>?,
)
