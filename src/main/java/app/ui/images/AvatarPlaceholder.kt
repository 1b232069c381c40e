package app.ui.images

import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * The avatar shown while a user's image loads or when it has none: the first letter of the
 * user's name on a circle whose colour follows from the name.
 */
object AvatarPlaceholder {
    private val colors = listOf(
        Color(0xFFE57373), Color(0xFF64B5F6), Color(0xFF81C784), Color(0xFFFFB74D),
        Color(0xFFBA68C8), Color(0xFF4DB6AC), Color(0xFFA1887F), Color(0xFF90A4AE),
    )

    @Composable
    fun painter(name: String?, sizeDp: Dp): Painter {
        val sizePx = with(LocalDensity.current) { sizeDp.toPx() }
        return remember(name, sizePx) { InitialPainter(name, sizePx) }
    }

    private class InitialPainter(name: String?, private val sizePx: Float) : Painter() {
        private val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString().orEmpty()
        private val color = colors[Math.floorMod(name.orEmpty().hashCode(), colors.size)]

        override val intrinsicSize: Size get() = Size(sizePx, sizePx)

        override fun DrawScope.onDraw() {
            drawCircle(color)
            if (initial.isEmpty()) return
            drawIntoCanvas { canvas ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.White.toArgb()
                    textAlign = Paint.Align.CENTER
                    textSize = size.minDimension / 2
                }
                val baseline = center.y - (paint.descent() + paint.ascent()) / 2
                canvas.nativeCanvas.drawText(initial, center.x, baseline, paint)
            }
        }
    }
}
