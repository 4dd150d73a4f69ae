package company.thetool.everything.features.inbox

import android.content.Context
import coil3.ImageLoader
import coil3.gif.AnimatedImageDecoder

/**
 * One lazily created ImageLoader with the animated image decoder registered, for Coil images
 * meant to animate.
 */
internal object GifLoader {
    @Volatile
    private var loader: ImageLoader? = null

    /**
     * The second null test inside the lock stops two threads from both building a loader.
     */
    fun get(context: Context): ImageLoader = loader ?: synchronized(this) {
        loader ?: ImageLoader.Builder(context)
            .components { add(AnimatedImageDecoder.Factory()) }
            .build()
            .also { loader = it }
    }
}
