/*
 * Names the six slots an uploaded image or video can fill.
 */
package com.fenvovel.ai.ui.video

enum class VideoUploadTarget {
    FIRST_FRAME,
    LAST_FRAME,
    REF_IMAGE,
    REF_VIDEO,
    SUBJECT_IMAGE,
    SUBJECT_VIDEO,
}
