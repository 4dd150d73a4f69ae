/*
 * Holds a position given by a section and an optional item ID.
 */
package company.thetool.everything.features.tasks

internal data class Slot(val section: String, val beforeId: String?)
