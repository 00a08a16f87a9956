/*
 * Wraps one page of items of type T with a total count, both nullable.
 */
package com.fenvovel.ai.data.network.dto

data class PageResult<T>(
    val list: List<T>?,
    val total: Long?,
)
