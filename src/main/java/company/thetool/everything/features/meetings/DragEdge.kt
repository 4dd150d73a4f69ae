package company.thetool.everything.features.meetings

/**
 * Which part a drag acts on: the whole span, or one edge.
 */
private enum class DragEdge { Move, Start, End }
