/*
 * Draws a sidebar toggle icon: a stroked rounded-rectangle frame with one vertical divider, with
 * stroke width and corner radius scaled from the Dp size.
 */
package com.fenvovel.ai.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 折叠侧边栏图标：圆角矩形外框 + 单根竖向分隔线。
 */
@Composable
fun SidebarToggleIcon(
    size: Dp = 22.dp,
    color: Color = Color(0xFF111111),
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        // 线宽与圆角都按图标的 Dp 尺寸换算
        val strokeWidth = size.toPx() * 0.085f
        // Strokes are centered on the path, so the frame is inset by half the stroke and shrunk by
        // a full one to stay inside the canvas; 44px gives stroke 3.74px and inset 1.87px.
        val inset = strokeWidth / 2f

        // 圆角矩形外框
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(
                width = this@Canvas.size.width - strokeWidth,
                height = this@Canvas.size.height - strokeWidth,
            ),
            cornerRadius = CornerRadius(size.toPx() * 0.22f),
            style = Stroke(width = strokeWidth),
        )

        // 单根竖线，位于宽度 38% 处
        val splitX = this@Canvas.size.width * 0.38f
        // Round caps extend slightly past both ends.
        drawLine(
            color = color,
            start = Offset(splitX, this@Canvas.size.height * 0.18f),
            end = Offset(splitX, this@Canvas.size.height * 0.82f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}
