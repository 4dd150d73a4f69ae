/*
 * Lists the deal metrics MRR, ARR and TCV as enum constants.
 */
package company.thetool.everything.features.deals

enum class DealMetric { MRR, ARR, TCV }
