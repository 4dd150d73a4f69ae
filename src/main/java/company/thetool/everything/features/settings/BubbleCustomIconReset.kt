/*
 * Resets the bubble to the chat icon and clears any custom icon URL.
 */
package company.thetool.everything.features.settings

internal suspend fun resetBubbleCustomIcon(model: WCModel) {
    model.patch(mapOf("bubble_custom_icon_url" to null, "bubble_icon" to "chat"))
}
