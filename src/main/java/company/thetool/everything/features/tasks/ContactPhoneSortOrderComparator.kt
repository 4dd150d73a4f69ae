package company.thetool.everything.features.tasks

/** Orders contact phone lines by ascending sort order. */
class `TasksService$phones$lambda$23$$inlined$sortedBy$1`<T> : Comparator<T> {
    /**
     * Any element that isn't a ContactPhone throws ClassCastException here.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as TasksService.ContactPhone).sortOrder,
            (b as TasksService.ContactPhone).sortOrder,
        )
}
