/*
 * Parses the bundled walkthrough definitions into TourDef values when the object initializes and
 * looks them up by id.
 */
package company.thetool.everything.features.settings

/** The walkthrough definitions, parsed from the bundled tutorials data. */
private object TutWalkthroughs {
    val all: List<TourDef> =
        SJ.parse(TutorialsData.walkthroughs).array.map { t ->
            TourDef(
                id = t["id"].str,
                href = t["href"].str,
                steps = t["steps"].array.map { it["title"].string to it["blurb"].str },
            )
        }

    /**
     * Returns the first definition whose id matches, or null.
     */
    fun find(id: String): TourDef? = all.firstOrNull { it.id == id }
}
