/*
 * Response model that fills BaseResponse's three status fields and carries an enquiry total held
 * as a String, cities, and service lists, where only records may be null.
 */
package com.zaltano.hellosmart.data.model

data class EnquiriesSummaryResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    val totalEnquiries: String,
    val cities:   List<Cities>,
    val records:   List<ServicesResponse.Services>?,
    val services:   List<ServicesResponse.Services>
    ) : BaseResponse
