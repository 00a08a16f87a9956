/*
 * A content-type function that returns null for every item.
 */
package com.fenvovel.ai.ui.video

object VideoItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
