/*
 * Exposes isAvailable as the predicate that shown's available parameter takes.
 */
package company.thetool.everything.features.insights

internal fun OverviewModel.shown(): (String) -> Boolean = this::isAvailable
