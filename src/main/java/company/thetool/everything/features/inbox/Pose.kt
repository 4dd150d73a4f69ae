package company.thetool.everything.features.inbox

/** A card's transform: scale, rotation, offset, alpha and stacking order. */
internal data class Pose(val scale: Float, val rotation: Float, val x: Float, val y: Float, val alpha: Float, val z: Float)
