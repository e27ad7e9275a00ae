package uk.co.beltebex.cipher.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.roundToInt

/**
 * Image cropping helpers: a crop rectangle on the source image is rendered to JPEG bytes at
 * a per-surface target resolution. Shared by the DM avatar cropper and the chat-wallpaper cropper.
 */
object CropImage {
    /** Longest-edge cap (px) for the *working* bitmap we crop from (memory guard). */
    private const val MAX_WORKING_DIM = 2048

    /** Output edge (px) for DM avatars. */
    const val AVATAR_SIZE = 512

    /** Longest-edge size (px) for rendered wallpapers. */
    const val WALLPAPER_MAX_DIM = 1440

    /** Upload size ceiling (~2 MB) for the encoded output. */
    private const val MAX_OUTPUT_BYTES = 1_900_000

    /** MIME type of the encoded output. */
    const val OUTPUT_MIME = "image/jpeg"

    /**
     * Decode [uri] for cropping: a downsampled bitmap (largest edge ≤ [MAX_WORKING_DIM]) with
     * EXIF orientation applied, so the crop rect operates on the *displayed* (upright) image.
     */
    fun loadForCrop(context: Context, uri: Uri): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: no pixels are allocated. An unreadable stream or non-image leaves
        // outWidth/outHeight non-positive, giving null.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, MAX_WORKING_DIM)
        }
        // A fresh stream is opened because the bounds pass consumed the previous one.
        val sampled = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOpts)
        } ?: return null

        // A missing stream or an orientation other than plain 90/180/270 (including mirrored ones)
        // yields 0, so no rotation.
        val exif = resolver.openInputStream(uri)?.use { readExifRotation(it) } ?: 0
        return if (exif != 0) rotateAndRecycle(sampled, exif) else sampled
    }

    /** Decode a downsampled bitmap (largest edge ≤ [maxDim]) from encoded [bytes]. */
    fun decodeThumbnail(bytes: ByteArray, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, maxDim)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /**
     * Crop [source] to [srcRect] (pixels, clamped to the bitmap) and render it into
     * exactly [outWidth] × [outHeight], encoded as JPEG. Quality steps down from 90 to 40
     * until the output fits under [MAX_OUTPUT_BYTES].
     */
    fun cropToJpeg(source: Bitmap, srcRect: Rect, outWidth: Int, outHeight: Int): ByteArray {
        // Each edge is clamped separately, so an inverted rect (left > right) ends up with
        // non-positive width and falls back to the whole frame below.
        val clamped = Rect(
            srcRect.left.coerceIn(0, source.width),
            srcRect.top.coerceIn(0, source.height),
            srcRect.right.coerceIn(0, source.width),
            srcRect.bottom.coerceIn(0, source.height),
        )
        // Degenerate rect → fall back to the whole frame.
        if (clamped.width() <= 0 || clamped.height() <= 0) clamped.set(0, 0, source.width, source.height)

        // Output is exactly outWidth × outHeight, so a crop with a different aspect is stretched
        // to fit.
        val out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val dst = RectF(0f, 0f, outWidth.toFloat(), outHeight.toFloat())
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(source, clamped, dst, paint)

        // Tries 90, 80, 70, 60, 50, 40; after the 40 attempt the loop stops and returns those
        // bytes even if still above MAX_OUTPUT_BYTES.
        var quality = 90
        var bytes: ByteArray
        do {
            val stream = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            bytes = stream.toByteArray()
            quality -= 10
        } while (bytes.size > MAX_OUTPUT_BYTES && quality >= 40)
        // Only the rendered bitmap is recycled; source stays with the caller.
        out.recycle()
        return bytes
    }

    /**
     * The default wallpaper render size from the screen [aspect] ratio (width / height):
     * 1440 px on the longest edge, other edge scaled to match the aspect.
     */
    fun wallpaperSize(aspect: Float): Size {
        // Zero, negative, NaN or infinite aspect gives a 1440×1440 square. Example: 16/9 gives
        // 1440×810, 0.5 gives 720×1440.
        val ratio = if (aspect.isInfinite() || aspect.isNaN() || aspect <= 0f) 1f else aspect
        return if (ratio >= 1f) {
            Size(WALLPAPER_MAX_DIM, (WALLPAPER_MAX_DIM / ratio).roundToInt().coerceAtLeast(1))
        } else {
            Size((WALLPAPER_MAX_DIM * ratio).roundToInt().coerceAtLeast(1), WALLPAPER_MAX_DIM)
        }
    }

    // ── internals ────────────────────────────────────────────────────────────

    private fun sampleSizeFor(w: Int, h: Int, maxDim: Int): Int {
        // Power-of-two factor. Example: 5000 px longest edge halves to 2500, then 1250, giving
        // size 4, which fits under 2048.
        var size = 1
        var longest = maxOf(w, h)
        while (longest > maxDim) {
            longest /= 2
            size *= 2
        }
        return size
    }

    private fun readExifRotation(input: InputStream): Int =
        when (
            ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

    private fun rotateAndRecycle(bmp: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        // createBitmap may return the same instance; recycling it then would destroy the result.
        if (rotated != bmp) bmp.recycle()
        return rotated
    }
}
