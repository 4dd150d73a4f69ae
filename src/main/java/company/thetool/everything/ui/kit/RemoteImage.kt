/*
 * Loads an image from a resolved address with Coil's AsyncImage inside a Box, tinting it when a
 * tint is given. A remembered flag, set when the load succeeds, decides whether the background
 * colour is drawn. A load error calls onError instead.
 */
package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.crossfade

/**
 * Etäkuva: ladataan ristihäivytyksellä, `tint` värjää kuvan. Taustaväri
 * piirretään vasta kun kuva on latautunut onnistuneesti; latausvirheestä
 * kutsutaan `onError`. Jos osoitetta ei saada, mitään ei piirretä.
 */
@Composable
fun RemoteImage(
    s: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    backgroundColor: Color? = null,
    tint: Color? = null,
    onError: (() -> Unit)? = null,
) {
    // A null address ends the composable early, so nothing is drawn and onError is never called.
    val url = ImageLoading.absolute(s) ?: return
    // Keyed by url, so a new address resets the flag and hides the background until that image
    // succeeds.
    var loaded by remember(url) { mutableStateOf(false) }
    val context = LocalContext.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The request crossfades over 220 ms, and onState's s shadows the address parameter. Only
        // Success changes loaded, and states other than Success and Error are ignored.
        AsyncImage(
            model = ImageRequest.Builder(context).data(url).crossfade(220).build(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .then(if (loaded && backgroundColor != null) Modifier.background(backgroundColor) else Modifier),
            onState = { s ->
                when (s) {
                    is AsyncImagePainter.State.Success -> loaded = true
                    is AsyncImagePainter.State.Error -> onError?.invoke()
                    else -> Unit
                }
            },
            contentScale = scale,
            colorFilter = tint?.let { ColorFilter.tint(it) },
        )
    }
}
