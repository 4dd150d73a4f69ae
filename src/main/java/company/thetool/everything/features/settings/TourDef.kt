package company.thetool.everything.features.settings

/** A guided tour of a screen: its id, the href it opens and its steps. */
class TourDef(val id: String, val href: String, val steps: List<Pair<String?, String>>)
