package company.thetool.everything.features.growth

/** Minimal person shape for a picker. */
internal data class PickedPerson(val id: String, val name: String?, val imageUrl: String?, val title: String?)
