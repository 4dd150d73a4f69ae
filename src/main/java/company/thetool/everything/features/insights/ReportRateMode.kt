/*
 * Enumerates the two rate modes, Person and Action.
 */
package company.thetool.everything.features.insights

enum class ReportRateMode { Person, Action }
