/*
 * The view draws at its own layout into a bitmap of the asked size, which is then encoded as one
 * line of base64.
 */
package financial.atomic.muppet.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import financial.atomic.muppet.Page
import java.io.ByteArrayOutputStream

/**
 * Draws the page's view into a `width` x `height` bitmap; returns it as base64 JPEG of `quality` (0..1).
 */
internal suspend fun ScreenshotTask(page: Page, width: Int, height: Int, quality: Double): String =
    run {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        page.view().draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        // Quality 0.755 becomes 75: the fraction is scaled to JPEG's percent and truncated.
        bitmap.compress(Bitmap.CompressFormat.JPEG, (quality * 100).toInt(), out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
