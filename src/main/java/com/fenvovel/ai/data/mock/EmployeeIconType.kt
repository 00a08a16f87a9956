/*
 * Lists the three icon categories a digital employee can carry.
 */
package com.fenvovel.ai.data.mock

enum class EmployeeIconType {
    IMAGE,
    VIDEO,
    MUSIC
}
