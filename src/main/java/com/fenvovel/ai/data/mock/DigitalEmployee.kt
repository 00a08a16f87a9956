/*
 * Pairs a digital employee's id and name with its icon category.
 */
package com.fenvovel.ai.data.mock

data class DigitalEmployee(
    val id: String,
    val name: String,
    val iconType: EmployeeIconType
)
