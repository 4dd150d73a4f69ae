/*
 * Immutable record: id and label strings, nullable value, required line.
 */
package company.thetool.everything.features.insights

data class InsightDay(val id: String, val label: String, val value: Double?, val line: Double)
