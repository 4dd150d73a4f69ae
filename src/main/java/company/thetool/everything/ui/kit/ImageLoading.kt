package company.thetool.everything.ui.kit

import android.content.Context
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import coil3.svg.SvgDecoder
import company.thetool.everything.auth.Auth
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import java.net.URI
import java.util.concurrent.TimeUnit

/** The `logo.dev` publishable token. */
private const val LOGO_DEV_TOKEN = "YOUR_LOGO_DEV_TOKEN"

object ImageLoading {

    /**
     * Resolve a server-supplied path to an absolute URL. Anything root-relative gets the host
     * prefix; anything else is returned as is.
     */
    fun absolute(url: String?): String? {
        // Null, empty or whitespace-only input yields null rather than an empty URL.
        val u = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (u.startsWith("/")) "https://app.example" + u else u
    }

    /**
     * Client-side `logo.dev` URL for a brand logo, built from a [domain]. `sizePx` is the requested
     * square px; logo.dev resizes.
     */
    fun logoUrl(domain: String?, sizePx: Int): String? {
        // A blank domain yields null, so callers can skip the request.
        val d = domain?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return "https://img.logo.dev/$d?token=$LOGO_DEV_TOKEN&size=$sizePx&format=png"
    }

    /**
     * Build the [ImageLoader] with memory and disk caches. It adds our bearer header to requests
     * for our own host only.
     */
    fun loader(context: Context): ImageLoader {
        val apiHost = URI("https://app.example").host
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()
                // The host must match exactly, so subdomains and third-party image hosts never
                // receive the token. runBlocking holds this OkHttp thread until the token
                // resolves.
                val token = if (req.url.host == apiHost) runBlocking { Auth.accessToken() } else null
                // With no token the request goes out unchanged and unauthenticated.
                val out = if (token != null) req.newBuilder().header("Authorization", "Bearer $token").build() else req
                chain.proceed(out)
            }
            .build()
        return ImageLoader.Builder(context)
            .components {
                // Registering the fetcher for Uri sends network images through this client, so the
                // interceptor applies to them.
                add(OkHttpNetworkFetcherFactory(callFactory = { client }), Uri::class)
                add(SvgDecoder.Factory()) // SVG support
            }
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.20).build() }
            .diskCache {
                // Images are cached under cacheDir/images and capped at 400 MiB (419,430,400
                // bytes).
                DiskCache.Builder().directory(context.cacheDir.resolve("images").toOkioPath())
                    .maxSizeBytes(400L * 1024 * 1024).build()
            }
            .crossfade(true)
            .build()
    }
}
