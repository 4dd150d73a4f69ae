package company.thetool.everything.features.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream

// Decodes the picked image and re-encodes it as PNG; null when it can't be read or decoded.
internal fun readPngBytes(context: Context, uri: Uri): ByteArray? = try {
    // A null stream from the resolver also makes the whole read return null.
    context.contentResolver.openInputStream(uri)?.use { input ->
        val bmp = BitmapFactory.decodeStream(input) ?: return null
        // PNG is lossless, so the quality value 100 has no effect.
        ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }
} catch (e: Throwable) { null }
