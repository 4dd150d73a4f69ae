package company.thetool.everything.features.insights

/** Edit/Delete menu entries for a goal card. */
class GoalCardMenu(val edit: String, val delete: String, val onEdit: () -> Unit, val onDelete: () -> Unit)
