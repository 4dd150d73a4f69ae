package company.thetool.everything.features.tasks

/** Orders contact phone lines by ascending sort order. */
class ContactPhoneSortOrderComparator<T> : Comparator<T> {
    /**
     * Any element that isn't a ContactPhone throws ClassCastException here.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as TasksService.ContactPhone).sortOrder,
            (b as TasksService.ContactPhone).sortOrder,
        )
}
