package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Loads the helper manifests for each platform into the setup steps' state. */
internal class HelperManifestLoader(
    private val mac: MutableState<SJ?>,
    private val windows: MutableState<SJ?>,
    private val platform: MutableState<String>,
    private val manifestsLoaded: MutableState<Boolean>,
) { suspend fun load() { loadManifests(mac, windows, platform, manifestsLoaded) } }
