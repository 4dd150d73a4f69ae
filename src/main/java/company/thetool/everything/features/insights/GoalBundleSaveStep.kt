package company.thetool.everything.features.insights

/**
 * Runs w once in the caller's coroutine; its exceptions propagate unchanged.
 */
internal suspend fun goalBundleSaveStep(w: suspend () -> Unit) { w() }
