/*
 * Declares the three DragEdge constants, Move, Start and End, which carry no fields or behaviour.
 */
package company.thetool.everything.features.meetings

internal enum class DragEdge { Move, Start, End }
