/*
 * Draws a stateless settings card for picking an image aspect ratio and an image quality. The
 * caller owns both selections and changes them through the two callbacks, so the highlight moves
 * only after the caller passes the new value back in. The ratio row is built from the given list:
 * each entry becomes a RatioItem, which draws a scaled shape through RatioPreview. The quality row
 * is a segmented control with one equal-width segment per ImageQuality entry.
 */
package com.fenvovel.ai.ui.image

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.data.model.ImageQuality
import com.fenvovel.ai.ui.theme.AppColors

@Composable
fun ImageSettingsPanel(
    ratios: List<String>,
    selectedRatio: String,
    selectedQuality: ImageQuality,
    onRatioSelect: (String) -> Unit,
    onQualitySelect: (ImageQuality) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(AppColors.grayBg)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // 图片比例标签
        Text(
            text = "图片比例",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = AppColors.textPrimary
        )
        Spacer(modifier = Modifier.height(12.dp))

        // 比例选项
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Matching is by plain string equality. If selectedRatio is not in the list, no item
            // is highlighted. A duplicated ratio string highlights every copy. SpaceBetween puts
            // the leftover width between items, so the gaps depend on the previews' widths.
            ratios.forEach { ratio ->
                RatioItem(
                    ratio = ratio,
                    selected = ratio == selectedRatio,
                    onClick = { onRatioSelect(ratio) }
                )
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // 图片质量标签
        Text(
            text = "图片质量",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = AppColors.textPrimary
        )
        Spacer(modifier = Modifier.height(10.dp))

        // 质量分段选择器
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(AppColors.grayBgDeep)
                .padding(4.dp)
        ) {
            // Segments follow the declaration order of ImageQuality, and weight(1f) gives each one
            // the same share of the row's width.
            ImageQuality.entries.forEach { quality ->
                val selected = quality == selectedQuality
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) AppColors.white else Color.Transparent)
                        .clickable { onQualitySelect(quality) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = quality.label,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (selected) AppColors.textPrimary else AppColors.textSecondary
                    )
                }
            }
        }
    }
}

@Composable
private fun RatioItem(
    ratio: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The whole column is the click target, so tapping the caption selects the ratio just as
    // tapping the preview does.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 比例预览框
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(AppColors.white)
                .border(
                    width = if (selected) 1.5.dp else 0.dp,
                    color = if (selected) AppColors.blue else AppColors.white,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(6.dp),
            contentAlignment = Alignment.Center
        ) {
            RatioPreview(ratio)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = ratio,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) AppColors.textPrimary else AppColors.textSecondary
        )
    }
}

@Composable
private fun RatioPreview(ratio: String) {
    // Known ratio strings map to fixed preview sizes in dp. For example, "16:9" gives 40 by 22,
    // which is about 1.82 against 1.78. Any other string falls back to the 28 by 28 square.
    val (w, h) = when (ratio) {
        "1:1" -> 28 to 28
        "3:4" -> 24 to 32
        "4:3" -> 32 to 24
        "16:9" -> 40 to 22
        "21:9" -> 42 to 18
        "9:16" -> 22 to 40
        else -> 28 to 28
    }
    // This box sits inside the item's 6 dp padding, so a 16:9 item's frame measures 52 by 34 dp.
    Box(
        modifier = Modifier
            .width(w.dp)
            .height(h.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(AppColors.grayBgDeep)
    )
}
