package company.thetool.everything.features.inbox

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Graphics layer block for one card of the stack; hands its values to [layerLambda].
 */
private class StackLayerLambda(
    val motion: StackMotion,
    val index: Int,
    val cardSizePx: Float,
    val stackOffsetX: Float,
    val stackOffsetY: Float,
    val radius: Float,
) : GraphicsLayerScope.() -> Unit {
  override fun invoke(layer: GraphicsLayerScope) {
    // The same captured values are passed on every layer pass; only the layer scope changes.
    layerLambda(motion, index, cardSizePx, stackOffsetX, stackOffsetY, radius, layer)
  }
}
