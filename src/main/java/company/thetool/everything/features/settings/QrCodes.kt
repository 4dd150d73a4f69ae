package company.thetool.everything.features.settings

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

// QR codes for pairing: the WhatsApp link code and the authenticator-app enrolment URI.

/** [text] as a black-on-white QR code bitmap, [size] pixels square; null when it can't be encoded. */
internal fun qrBitmap(text: String, size: Int = 512): Bitmap? = runCatching {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}.getOrNull()

/** The QR image WhatsApp's linking code is shown as. */
internal fun msQRImage(code: String): Bitmap? = qrBitmap(code)
