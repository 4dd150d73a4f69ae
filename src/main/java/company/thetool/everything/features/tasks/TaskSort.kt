package company.thetool.everything.features.tasks

/** Due time ascending (undated last), then manual order (unset last), then brief rank. */
object TaskSort {
    fun byDue(tasks: List<TaskItem>): List<TaskItem> = tasks.sortedWith(
        Comparator { a, b ->
            val dueA = a.due?.toEpochMilli() ?: Long.MAX_VALUE
            val dueB = b.due?.toEpochMilli() ?: Long.MAX_VALUE
            if (dueA != dueB) return@Comparator dueA.compareTo(dueB)
            val orderA = a.manualOrder ?: Double.MAX_VALUE
            val orderB = b.manualOrder ?: Double.MAX_VALUE
            // Equal orders, including both unset, fall through to briefRank.
            if (orderA == orderB) a.briefRank.compareTo(b.briefRank) else orderA.compareTo(orderB)
        }
    )
}
