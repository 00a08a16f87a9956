/*
 * Defines the source that supplies the advisor and digital employee lists.
 */
package com.fenvovel.ai.data.mock

interface AdvisorRepository {
    fun getAdvisors(): List<Advisor>
    fun getDigitalEmployees(): List<DigitalEmployee>
}
