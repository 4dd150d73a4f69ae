/*
 * Seven fixed kinds, Chips through Stats, with no attached data or behavior.
 */
package company.thetool.everything.features.contracts

enum class CSkelKind { Chips, People, Timeline, Fields, Document, Text, Stats }
