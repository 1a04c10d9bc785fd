/*
 * Server reply that lists categories, cities and contacts, along with the code, message and class
 * that BaseResponse requires.
 */
package com.zaltano.hellosmart.data.model

data class EmergencyContactsResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    val totalRecordCount: String,
    val pendingRecords: String,
    val newStartOffset: String,
    val categories: List<Categories>,
    val cities: List<Cities>,
    val contacts: List<Contacts>
) : BaseResponse
