package company.thetool.everything.features.insights

/** Orders team rows by their "name" field. */
class ReportTeamSortByName : Comparator<J> {
    /**
     * Plain string comparison, so uppercase names sort before lowercase ones.
     */
    override fun compare(a: J, b: J) = compareValues(a.get("name").str, b.get("name").str)
}
