package company.thetool.everything.ui.kit

/**
 * Solun muoto: millaisen `Skeleton`-palikan skeleton-versio solun sisällön
 * sijaan piirtää.
 */
enum class SkelCell { Name, Pill, Chips, Bar, Short, Person, Company }
