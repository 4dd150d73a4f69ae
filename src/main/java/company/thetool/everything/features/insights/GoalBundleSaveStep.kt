package company.thetool.everything.features.insights

/**
 * Runs step once in the caller's coroutine; its exceptions propagate unchanged.
 */
internal suspend fun goalBundleSaveStep(step: suspend () -> Unit) { step() }
