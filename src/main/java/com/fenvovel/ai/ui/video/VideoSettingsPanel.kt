/*
 * Renders the video-generation settings card: a fixed title row with a close button above a scroll
 * area, capped at 280dp, that holds chip rows for ratio, duration and resolution, a sound switch,
 * and horizontal strips of subject images and subject videos, each ending in an upload tile. An
 * optional strip of public materials follows at the end. The panel keeps no selection of its own:
 * each value comes in as a parameter and each tap goes out through the matching callback. So the
 * caller must pass the new value back before a highlight, switch or thumbnail changes. The option
 * lists and materials all come from VideoConfig.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.VideoCameraBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.ai.data.model.VideoConfig
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors

// ===== 视频生成 — 设置面板 =====
//
// 比例 / 时长 / 分辨率 / 有声视频 / 主体图片与视频 / 公共素材. 不持有选择状态, 选择经回调交给调用方.

@Composable
fun VideoSettingsPanel(
    config: VideoConfig,
    selectedRatio: String,
    selectedDuration: Int,
    selectedResolution: String,
    bgmEnabled: Boolean,
    subjectImageUrls: List<String>,
    subjectVideoUrls: List<String>,
    selectedPublicMaterials: List<String>,
    onClose: () -> Unit,
    onSelectRatio: (String) -> Unit,
    onSelectDuration: (Int) -> Unit,
    onSelectResolution: (String) -> Unit,
    onToggleBgm: (Boolean) -> Unit,
    onUploadSubjectImage: () -> Unit,
    onUploadSubjectVideo: () -> Unit,
    onRemoveSubjectImage: (String) -> Unit,
    onRemoveSubjectVideo: (String) -> Unit,
    onTogglePublicMaterial: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Item content for the image strip is remembered against the URL list and the remove callback,
    // so the same object is reused across recompositions until either changes; the LazyRow below
    // calls it with its item scope and an index into subjectImageUrls.
    val subjectImageItem = remember(subjectImageUrls, onRemoveSubjectImage) {
        SubjectImageItem(subjectImageUrls, onRemoveSubjectImage)
    }
    // Built the same way as the image items, keyed on the video URL list and its remove callback.
    val subjectVideoItem = remember(subjectVideoUrls, onRemoveSubjectVideo) {
        SubjectVideoItem(subjectVideoUrls, onRemoveSubjectVideo)
    }
    // This one list drives the strip's item count and is also captured by the thumbnail content
    // below, so both index the same list.
    val materials: List<EditMaterialThumb> = config.publicMaterials
    // Rebuilt whenever the materials, the current selection or the toggle callback change, because
    // the object captures the selection it was built with.
    val materialThumbnail = remember(materials, selectedPublicMaterials, onTogglePublicMaterial) {
        VideoMaterialThumbnail(materials, selectedPublicMaterials, onTogglePublicMaterial)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(AppColors.grayBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "视频设置",
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = AppColors.textPrimary,
            )
            // clip comes before clickable so the ripple is round, and the padding lies inside the
            // clickable area, which makes the tap target 26dp across around the 18dp icon.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .padding(4.dp),
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "关闭设置",
                    tint = AppColors.textSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        // The title row stays put while the options below scroll.
        Column(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
            SettingsLabel("视频比例")
            // Ratios are shown as their own strings, and the generic OptionRow matches
            // selectedRatio by equality.
            OptionRow(config.ratios, selectedRatio, { it }, onSelectRatio)

            SettingsLabel("视频时长")
            // Durations are Ints labelled with a seconds suffix, so 5 shows as 5秒 and a tap hands
            // 5 back to onSelectDuration.
            OptionRow(config.durations, selectedDuration, { "${it}秒" }, onSelectDuration)

            SettingsLabel("分辨率")
            OptionRow(config.resolutions, selectedResolution, { it }, onSelectResolution)

            // The sound row is not a SettingsLabel, so it adds the same 14dp gap above itself by
            // hand.
            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "有声视频",
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = AppColors.textPrimary,
                )
                // Only the checked colours are overridden; the switch's state is bgmEnabled alone,
                // so a toggle shows only once the caller passes the new value back.
                Switch(
                    checked = bgmEnabled,
                    onCheckedChange = onToggleBgm,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = AppColors.white,
                        checkedTrackColor = AppColors.blue,
                    ),
                )
            }

            // 主体图片: 已上传缩略图 + 上传按钮
            SettingsLabel("主体图片")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One item per uploaded URL, with the key and content type for each index derived
                // by ImageKeyAt and ImageContentTypeAt from the same list the count comes from.
                items(
                    count = subjectImageUrls.size,
                    key = ImageKeyAt({ it }, subjectImageUrls),
                    contentType = ImageContentTypeAt(ImagesNullContentType, subjectImageUrls),
                ) { index -> subjectImageItem(this, index) }
                // The upload tile is added after the thumbnails, so it is always last and still
                // shows when no image has been uploaded.
                item { UploadTile("上传主体图片", onUploadSubjectImage) }
            }

            // 主体视频
            SettingsLabel("主体视频")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Mirrors the image strip for video URLs, and its items render through
                // subjectVideoItem.
                items(
                    count = subjectVideoUrls.size,
                    key = VideoKeyAt({ it }, subjectVideoUrls),
                    contentType = VideoContentTypeAt(VideosNullContentType, subjectVideoUrls),
                ) { index -> subjectVideoItem(this, index) }
                // As with images, the upload tile trails the video thumbnails and remains when the
                // list is empty.
                item { UploadTile("上传主体视频", onUploadSubjectVideo) }
            }

            // 公共素材: 点选加入参考, 再点取消; 配置里没有时整段不显示
            if (materials.isNotEmpty()) {
                SettingsLabel("公共素材")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Materials get no trailing tile, and taps go through the remembered
                    // materialThumbnail, which is handed only the index.
                    items(
                        count = materials.size,
                        key = MaterialKeyAt({ it }, materials),
                        contentType = MaterialContentTypeAt(MaterialNullContentType, materials),
                    ) { index -> materialThumbnail(index) }
                }
            }
        }
    }
}

/**
 * A 64dp thumbnail with a small remove button in its top-end corner. Videos show an icon, not a
 * frame.
 */
@Composable
fun SubjectThumb(
    url: String,
    isVideo: Boolean,
    onRemove: () -> Unit,
) {
    // The outer 64dp box lets the remove button overlay the thumbnail's corner without widening
    // the item.
    Box(modifier = Modifier.size(64.dp)) {
        if (isVideo) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(AppColors.grayBgDeep),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.VideoCameraBack,
                    contentDescription = "主体视频",
                    tint = AppColors.blue,
                    modifier = Modifier.size(24.dp),
                )
            }
        } else {
            // Images load asynchronously from the address MediaUrlResolver returns for url and are
            // cropped to fill the square; the video branch never reads url.
            AsyncImage(
                model = MediaUrlResolver.resolve(url),
                contentDescription = "主体图片",
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // Declared after the thumbnail, so it draws on top and takes taps in its corner; the
        // padding before size insets the 18dp circle 3dp from the edges.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(18.dp)
                .clip(CircleShape)
                .background(AppColors.black.copy(alpha = 0.5f))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "移除",
                tint = AppColors.white,
                modifier = Modifier.size(12.dp),
            )
        }
    }
}

/**
 * Every section label carries its own 14dp gap above and 8dp below, so sections stay evenly spaced
 * without spacers at the call sites.
 */
@Composable
private fun SettingsLabel(text: String) {
    Spacer(Modifier.height(14.dp))
    Text(
        text = text,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        color = AppColors.textPrimary,
    )
    Spacer(Modifier.height(8.dp))
}

/**
 * Options wrap onto further lines. Selection is by equality with selected; a value missing from
 * options highlights nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> OptionRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // FlowRow spaces the chips 8dp apart, both within a line and between wrapped lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            val isSelected = option == selected
            // Selection shows as a 1.5dp blue border with bolder, darker text; unselected chips
            // keep a zero-width transparent border, and since a border draws inside the chip,
            // selecting one changes no size.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(AppColors.white)
                    .border(
                        width = if (isSelected) 1.5.dp else 0.dp,
                        color = if (isSelected) AppColors.blue else Color.Transparent,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .clickable { onSelect(option) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label(option),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) AppColors.textPrimary else AppColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Uses the same 64dp size and 10dp corners as SubjectThumb, so it lines up with the thumbnails in
 * its strip; description is its only accessible label.
 */
@Composable
private fun UploadTile(description: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.white)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.Add,
            contentDescription = description,
            tint = AppColors.textPrimary,
            modifier = Modifier.size(22.dp),
        )
    }
}
