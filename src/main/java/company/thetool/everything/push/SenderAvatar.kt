/*
 * Paints a sender's face into a new square ARGB bitmap 64dp across, in one of two ways. A usable
 * photo is centre-cropped into a circle through a bitmap shader; otherwise a disc in a colour
 * picked from the name's hash shows up to two initials. A badge is then added for listed channel
 * keys. One Paint is reused through every step, so its shader is cleared and its colour set before
 * each later draw.
 */
package company.thetool.everything.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The round face a message push shows for its sender: the downloaded photo, or the sender's
 * initials on a colour picked from the name; a known channel adds a small coloured badge.
 */
object SenderAvatar {
    private val badgeColors = mapOf(
        "imessage" to 0xFF34C759, "messages" to 0xFF34C759, "sms" to 0xFF34C759,
        "whatsapp" to 0xFF25D366, "linkedin" to 0xFF0A66C2, "linkedin_comments" to 0xFF0A66C2,
        "slack" to 0xFF4A154B, "x" to 0xFF000000, "twitter" to 0xFF000000,
        "reddit" to 0xFFFF4500, "gmail" to 0xFFEA4335, "email" to 0xFFEA4335,
        "outlook" to 0xFF0078D4, "teams" to 0xFF5059C9, "chat" to 0xFF00AC47,
    )
    private val faces = longArrayOf(0xFF8E7CC3, 0xFF6FA8DC, 0xFF93C47D, 0xFFE69138, 0xFFC27BA0, 0xFF76A5AF)

    fun render(context: Context, photo: Bitmap?, name: String, channel: String?): Bitmap? {
        // Converts 64dp to pixels: density 2.75 gives 176px. The floor of 1 keeps createBitmap
        // from getting a zero size.
        val px = (64 * context.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val r = px / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (photo != null && photo.width > 0 && photo.height > 0) {
            // Centre-crop the photo into the circle.
            val scale = max(px.toFloat() / photo.width, px.toFloat() / photo.height)
            val m = Matrix().apply {
                setScale(scale, scale)
                postTranslate((px - photo.width * scale) / 2, (px - photo.height * scale) / 2)
            }
            paint.shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .apply { setLocalMatrix(m) }
            canvas.drawCircle(r, r, r, paint)
            // Cleared so the badge circles below draw in solid colour and not with the photo.
            paint.shader = null
        } else {
            // floorMod keeps the index between 0 and 5 even when hashCode is negative.
            paint.color = faces[Math.floorMod(name.hashCode(), faces.size)].toInt()
            canvas.drawCircle(r, r, r, paint)
            // Splits on single spaces and drops blank pieces, then takes the first letter of the
            // first two words: "red  fox run" gives "RF". A blank name draws no text.
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2)
                .joinToString("") { it.first().uppercase() }
            paint.color = 0xFFFFFFFF.toInt()
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = px * 0.38f
            paint.isFakeBoldText = true
            // ascent is negative, so this baseline puts the text's vertical centre on the circle's
            // centre.
            val y = r - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(initials, r, y, paint)
        }
        // A null or unlisted channel draws no badge.
        badgeColors[channel.orEmpty()]?.let { color ->
            // A ring in white keeps the badge apart from the face beneath it.
            val br = px * 0.16f
            // The badge centre sits on the diagonal near the bottom-right corner, inset 1px from
            // the edge by its radius. A white disc 3% of the size wider is drawn first and shows
            // as a ring around the badge.
            val cx = px - br - 1f
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(cx, cx, br + px * 0.03f, paint)
            paint.color = color.toInt()
            canvas.drawCircle(cx, cx, br, paint)
        }
        return out
    }
}
