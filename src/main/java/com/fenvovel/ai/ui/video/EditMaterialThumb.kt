package com.fenvovel.ai.ui.video

/** 公共素材缩略图：素材地址 */
typealias EditMaterialThumb = String
