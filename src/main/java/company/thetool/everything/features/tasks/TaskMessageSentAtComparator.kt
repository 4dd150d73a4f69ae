package company.thetool.everything.features.tasks

/** Orders messages by send time; a missing send time sorts as an empty string. */
class TaskMessageSentAtComparator<T> : Comparator<T> {
    /**
     * An empty string sorts before any other text, so messages with no send time come first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as TaskMessage).sentAt ?: "", (b as TaskMessage).sentAt ?: "")
}
