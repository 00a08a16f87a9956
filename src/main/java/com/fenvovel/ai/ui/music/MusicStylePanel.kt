/*
 * Renders a music-style editor: a free-text style description field above a grid of preset tag
 * chips, four per row. The panel keeps no state of its own. The caller owns styleText and
 * selectedTags and gets changes through onStyleTextChange and onTagToggle, so edits and selections
 * appear only after the caller updates that state and recomposes. A chip looks selected when its
 * preset's value is in selectedTags, while it displays the preset's label.
 */
package com.fenvovel.ai.ui.music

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.ai.data.model.MusicStyleTag
import com.fenvovel.ai.ui.theme.AppColors

@Composable
fun MusicStylePanel(
    styleText: String,
    selectedTags: List<String>,
    onStyleTextChange: (String) -> Unit,
    onTagToggle: (MusicStyleTag) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "音乐风格",
            color = AppColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The field is fully controlled: it shows styleText and passes each edit to
        // onStyleTextChange unchanged. Because padding comes before heightIn, the 48 to 96 dp
        // bound applies inside the 12 dp vertical padding, so the field is 72 to 120 dp tall
        // overall.
        BasicTextField(
            value = styleText,
            onValueChange = onStyleTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(AppColors.white)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .heightIn(min = 48.dp, max = 96.dp),
            textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 14.sp),
            cursorBrush = SolidColor(AppColors.textPrimary),
            decorationBox = { innerTextField ->
                Box {
                    // The hint shows only while styleText is empty. It is drawn before
                    // innerTextField in the same Box, so the cursor sits on top of it.
                    if (styleText.isEmpty()) {
                        Text(
                            text = "描述歌曲风格，多个风格用逗号隔开",
                            color = AppColors.textTertiary,
                            fontSize = 14.sp,
                        )
                    }
                    innerTextField()
                }
            },
        )

        Spacer(modifier = Modifier.height(14.dp))

        // For example, 10 presets give rows of 4, 4 and 2. The short last row keeps its chips at
        // the start, 10 dp apart, rather than stretching them.
        MusicStyleTag.PRESETS.chunked(4).forEach { rowTags ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keying remember on onTagToggle and tag reuses the same click lambda across
                // recompositions until either key changes.
                rowTags.forEach { tag ->
                    StyleTagChip(
                        label = tag.label,
                        selected = selectedTags.contains(tag.value),
                        onClick = remember(onTagToggle, tag) {
                            { onTagToggle(tag) }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws a single stateless chip. Selection adds a 1.5 dp primary-colour border and semibold text,
 * and clicks are passed straight to onClick.
 */
@Composable
private fun StyleTagChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The Box is clipped before clickable, so the press ripple stays inside the rounded shape. An
    // unselected chip draws a zero-width transparent border instead.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.white)
            .border(
                width = if (selected) 1.5.dp else 0.dp,
                color = if (selected) AppColors.textPrimary else Color.Transparent,
                shape = RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = AppColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
