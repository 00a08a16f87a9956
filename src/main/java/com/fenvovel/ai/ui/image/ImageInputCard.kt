/*
 * Renders the prompt-entry card for image generation: a points-cost label, a reference-image
 * picker beside a multiline prompt field, and a bottom row of ratio, enhance, voice and send
 * controls. ImageInputCard keeps only one piece of state, whether the picker menu is open. The
 * prompt text, ratio label, reference URL and enabled flag all come from the caller, and each user
 * action goes back through a callback. The compact flag switches between two layouts: compact
 * hides the enhance and send buttons and lets the keyboard's send key submit, while the full
 * layout keeps the round send button and the default IME action. CircleIconButton draws the small
 * round enhance and voice buttons.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors

/**
 * The caller must feed onPromptChange back into prompt, or typed text will not appear, because
 * BasicTextField only shows the value it is given. enabled gates the text field and the enhance,
 * voice and send controls, but the picker thumbnail and ratio chip stay clickable when it is
 * false. onEnhanceClick defaults to a no-op because the compact layout never shows its button.
 */
@Composable
fun ImageInputCard(
    prompt: String,
    onPromptChange: (String) -> Unit,
    pointCost: Int,
    selectedRatio: String,
    referenceImageUrl: String?,
    enabled: Boolean,
    compact: Boolean = false,
    onRatioClick: () -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onEnhanceClick: () -> Unit = {},
    onVoiceClick: () -> Unit,
    onSend: () -> Unit,
    onRemoveReference: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Open state of the picker menu. remember keeps it across recompositions, but it resets to
    // closed if the card leaves the composition.
    var showImageMenu by remember { mutableStateOf(false) }

    // Modifier order matters here: the outer 12dp horizontal padding sits outside the rounded grey
    // background, while the inner 14dp/12dp padding insets the content within it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(AppColors.grayBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Full-width box so the cost label can be pinned to the top-right corner. For example,
        // pointCost 20 renders the sparkle, then 20, then the points suffix.
        Box(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "✨ ${pointCost}积分",
                color = AppColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
        Spacer(modifier = Modifier.size(4.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Box {
                // Tapping the thumbnail only opens the menu; the camera, gallery and remove
                // actions are then chosen from the menu items.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(AppColors.white)
                        .clickable { showImageMenu = true }
                        .padding(6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // When a URL is present, the loaded image replaces the placeholder icon. The
                    // URL passes through MediaUrlResolver.resolve before Coil loads it.
                    if (referenceImageUrl != null) {
                        AsyncImage(
                            model = MediaUrlResolver.resolve(referenceImageUrl),
                            contentDescription = null,
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.Image,
                            contentDescription = "参考图",
                            tint = AppColors.textPrimary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                // The menu sits in the same Box as the thumbnail so it anchors to it. Each item
                // closes the menu before invoking its callback, so the menu is already dismissed
                // if the callback opens a camera, picker or other screen.
                DropdownMenu(
                    expanded = showImageMenu,
                    onDismissRequest = { showImageMenu = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("拍照") },
                        leadingIcon = { Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp)) },
                        onClick = { showImageMenu = false; onCameraClick() }
                    )
                    DropdownMenuItem(
                        text = { Text("从相册选择") },
                        leadingIcon = { Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(18.dp)) },
                        onClick = { showImageMenu = false; onGalleryClick() }
                    )
                    // The remove option exists only while a reference image is set, which matches
                    // the thumbnail branch above.
                    if (referenceImageUrl != null) {
                        DropdownMenuItem(
                            text = { Text("移除参考图") },
                            onClick = { showImageMenu = false; onRemoveReference() }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.size(10.dp))

            // weight(1f) gives the field all the width left after the thumbnail and spacer. Its
            // height follows the text between 60dp and 120dp.
            BasicTextField(
                value = prompt,
                onValueChange = onPromptChange,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 60.dp, max = 120.dp),
                enabled = enabled,
                textStyle = TextStyle(fontSize = 15.sp, color = AppColors.textPrimary),
                keyboardOptions = KeyboardOptions(
                    imeAction = if (compact) ImeAction.Send else ImeAction.Default
                ),
                // The IME send action only submits in compact mode
                keyboardActions = KeyboardActions(
                    onSend = { if (enabled && compact) onSend() }
                ),
                singleLine = false,
                cursorBrush = SolidColor(AppColors.textPrimary),
                decorationBox = { inner ->
                    Box {
                        // The hint is drawn beneath the editable text only while prompt is empty,
                        // so it disappears on the first typed character and returns when the text
                        // is cleared.
                        if (prompt.isEmpty()) {
                            Text(
                                text = "✨ 描述你想要生成的图片...",
                                color = AppColors.textTertiary,
                                fontSize = 15.sp
                            )
                        }
                        // The decoration box must call inner() exactly once for the editable text
                        // and cursor to show. Calling it after the hint layers typed text above
                        // the hint.
                        inner()
                    }
                }
            )
        }

        Spacer(modifier = Modifier.size(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The ratio chip in compact mode has a smaller corner radius, a 1dp divider border and
            // wider, shorter padding (14x7dp versus 12x8dp). clip precedes background so the white
            // fill follows the rounded shape.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(if (compact) 8.dp else 10.dp))
                    .then(
                        if (compact) Modifier.border(1.dp, AppColors.divider, RoundedCornerShape(8.dp))
                        else Modifier
                    )
                    .background(AppColors.white)
                    .clickable(onClick = onRatioClick)
                    .padding(horizontal = if (compact) 14.dp else 12.dp, vertical = if (compact) 7.dp else 8.dp)
            ) {
                Text(
                    text = selectedRatio,
                    color = AppColors.textPrimary,
                    fontSize = 13.sp
                )
            }
            // This weighted spacer pushes the remaining buttons to the right edge regardless of
            // how long the ratio label is.
            Spacer(modifier = Modifier.weight(1f))
            // The enhance button appears only in the full layout. It carries its own trailing 8dp
            // gap, so compact mode shows no stray space before the voice button.
            if (!compact) {
                CircleIconButton(
                    icon = Icons.Outlined.AutoAwesome,
                    onClick = onEnhanceClick,
                    enabled = enabled
                )
                Spacer(modifier = Modifier.size(8.dp))
            }
            // The voice button shows in both layouts and is the last control in compact mode,
            // where sending happens from the keyboard.
            CircleIconButton(
                icon = Icons.Outlined.Mic,
                onClick = onVoiceClick,
                enabled = enabled
            )
            // The send button exists only in the full layout. When enabled is false it turns grey
            // and clickable(enabled = false) ignores taps, so onSend cannot fire from here.
            if (!compact) {
                Spacer(modifier = Modifier.size(8.dp))
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (enabled) AppColors.black else AppColors.textTertiary)
                        .clickable(enabled = enabled, onClick = onSend),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "生成",
                        tint = AppColors.white,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}

/**
 * Shared 36dp white circular button for the enhance and voice actions. When enabled is false, taps
 * are ignored but the look is unchanged, unlike the send button, which greys out. The icon carries
 * no content description.
 */
@Composable
private fun CircleIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(AppColors.white)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = AppColors.textPrimary,
            modifier = Modifier.size(18.dp)
        )
    }
}
