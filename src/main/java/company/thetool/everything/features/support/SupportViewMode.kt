package company.thetool.everything.features.support

/** Table vs Kanban layout. */
enum class SupportViewMode(val raw: String) { Table("table"), Kanban("kanban") }
