/*
 * Draws a circular hero badge: a blurred two-colour bitmap fills a clipped circle, and a white
 * disc with the given icon sits centred on top. The bitmap is drawn with Android canvas calls
 * rather than Compose drawing, and remember keeps it across recompositions. It is rebuilt only
 * when its pixel size changes.
 */
package com.fenvovel.ai.ui.common

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvovel.ai.ui.theme.AppColors

@Composable
fun EmployeeWelcomeHeroCircle(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    outerSize: Dp = 200.dp
) {
    val density = LocalDensity.current
    // Converts to whole pixels and truncates, e.g. 200.dp at density 2.75 gives 550 px.
    val sizePx = with(density) { outerSize.toPx().toInt() }
    // Keyed on sizePx, so a change of size or density redraws the blobs; createBitmap needs a size
    // of at least 1 px.
    val auroraBitmap = remember(sizePx) {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        // Both radii scale with the bitmap, e.g. 550 px gives a 165 px blur and a 220 px blob, so
        // the look holds at any size.
        val blur = sizePx * 0.30f
        val blobR = sizePx * 0.40f

        // Watercolor blue blob — top right
        Paint(Paint.ANTI_ALIAS_FLAG).run {
            color = Color.argb(210, 158, 208, 238)
            maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            // At 550 px the centre is (357.5, 148.5); blurred edges past the bitmap bounds are cut
            // off.
            canvas.drawCircle(sizePx * 0.65f, sizePx * 0.27f, blobR, this)
        }

        // Soft lavender blob — bottom left
        Paint(Paint.ANTI_ALIAS_FLAG).run {
            color = Color.argb(195, 183, 165, 222)
            maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            canvas.drawCircle(sizePx * 0.27f, sizePx * 0.60f, blobR, this)
        }

        bmp
    }

    Box(modifier = modifier.size(outerSize), contentAlignment = Alignment.Center) {
        // Watercolor aurora background, clipped to a circle
        Canvas(
            modifier = Modifier
                .size(outerSize)
                .clip(CircleShape)
        ) {
            // Drawn at the origin unscaled, so the bitmap fills the canvas because both share the
            // same pixel size.
            drawImage(auroraBitmap.asImageBitmap())
        }

        // Solid white inner circle
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(AppColors.white),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = AppColors.textPrimary
            )
        }
    }
}
