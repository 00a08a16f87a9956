/*
 * Draws a music settings panel with a voice choice, two 0–1 parameter sliders and a style section.
 * It holds no state of its own: every value comes in as a parameter and every user action goes out
 * through a callback. The caller must therefore feed the updated values back, or the controls will
 * not change on screen. VoiceGenderSelector turns its two segments into the strings "female" and
 * "male". ParamSlider shows its value to two decimals next to the slider.
 */
package com.fenvovel.ai.ui.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.data.model.MusicStyleTag
import com.fenvovel.ai.ui.theme.AppColors

import java.util.Locale

@Composable
fun MusicSettingsPanel(
    voiceGender: String,
    styleWeight: Float,
    creativity: Float,
    styleText: String,
    selectedTags: List<String>,
    onVoiceGenderSelect: (String) -> Unit,
    onStyleWeightChange: (Float) -> Unit,
    onCreativityChange: (Float) -> Unit,
    onStyleTextChange: (String) -> Unit,
    onTagToggle: (MusicStyleTag) -> Unit,
    modifier: Modifier = Modifier
) {
    // verticalScroll lets the panel scroll when its sections are taller than the space given.
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            text = "声音配置",
            color = AppColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(12.dp))
        VoiceGenderSelector(voiceGender = voiceGender, onSelect = onVoiceGenderSelect)

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = "参数设置",
            color = AppColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))
        ParamSlider(
            label = "风格权重",
            value = styleWeight,
            onValueChange = onStyleWeightChange
        )
        ParamSlider(
            label = "创意度",
            value = creativity,
            onValueChange = onCreativityChange
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The style text, selected tags and their two callbacks are passed on unchanged, so the
        // style section follows the same caller-owned state pattern.
        MusicStylePanel(
            styleText = styleText,
            selectedTags = selectedTags,
            onStyleTextChange = onStyleTextChange,
            onTagToggle = onTagToggle
        )
    }
}

@Composable
private fun VoiceGenderSelector(
    voiceGender: String,
    onSelect: (String) -> Unit
) {
    // Forms a segmented control: the 4dp inner padding leaves a strip of the grey track visible
    // around both items.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppColors.grayBgDeep)
            .padding(4.dp)
    ) {
        // Each item takes weight 1f, so the two split the width evenly. An item is marked selected
        // only on an exact string match. Any other voiceGender, such as "Female" or an empty
        // string, leaves both items unselected.
        VoiceGenderItem(label = "女声", selected = voiceGender == "female", onClick = { onSelect("female") }, modifier = Modifier.weight(1f))
        VoiceGenderItem(label = "男声", selected = voiceGender == "male", onClick = { onSelect("male") }, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun VoiceGenderItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. Clipping before background rounds the fill, and clickable
    // before padding makes the whole padded box respond to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) AppColors.white else AppColors.grayBgDeep)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) AppColors.textPrimary else AppColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

@Composable
private fun ParamSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = label, color = AppColors.textPrimary, fontSize = 14.sp)
            Spacer(modifier = Modifier.weight(1f))
            // A fixed locale keeps the decimal separator stable whatever the device setting. For
            // example, 0.756 is shown as "0.76".
            Text(
                text = String.format(Locale.CHINA, "%.2f", value),
                color = AppColors.textPrimary,
                fontSize = 14.sp
            )
        }
        // With valueRange 0f..1f and no steps, dragging reports continuous values between 0 and 1
        // through onValueChange.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = 0f..1f,
            colors = SliderDefaults.colors(
                thumbColor = AppColors.textPrimary,
                activeTrackColor = AppColors.textPrimary,
                inactiveTrackColor = AppColors.grayBgDeep
            )
        )
    }
}
