package com.fenvovel.ai.data.mock

/** 侧边栏中的项目 */
data class Project(
    val id: String,
    val name: String
)
