/*
 * Defines two constants, Brief and CatchUp, for choosing a variant.
 */
package company.thetool.everything.features.records

enum class BriefVariant { Brief, CatchUp }
