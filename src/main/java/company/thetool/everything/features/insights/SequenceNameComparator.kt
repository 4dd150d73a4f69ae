package company.thetool.everything.features.insights

/** Orders sequences by their name. */
class SequenceNameComparator : Comparator<J> {
    /**
     * compareValues orders a null name before any non-null name.
     */
    override fun compare(a: J, b: J): Int =
        compareValues(a.get("name").getStr(), b.get("name").getStr())
}
