package company.thetool.everything.features.settings

/** Rotates the key. */
internal suspend fun rotateWidgetKey(model: WCModel) {
    // This is a suspend call, so callers must start it from a coroutine.
    model.rotateKey()
}
