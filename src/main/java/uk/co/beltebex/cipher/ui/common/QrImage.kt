package uk.co.beltebex.cipher.ui.common

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Encodes [text] as a black-on-white QR code about [sizePx] pixels square (quiet zone included). */
fun qrImageBitmap(text: String, sizePx: Int = 512): ImageBitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx)
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h) { i -> if (matrix[i % w, i / w]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** A QR code for [text], encoded once per text; scaled without smoothing so modules stay sharp. */
@Composable
fun QrImage(text: String, contentDescription: String, modifier: Modifier = Modifier) {
    val bitmap = remember(text) { qrImageBitmap(text) }
    Image(bitmap, contentDescription, modifier, filterQuality = FilterQuality.None)
}
