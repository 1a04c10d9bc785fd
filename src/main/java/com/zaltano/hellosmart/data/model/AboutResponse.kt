/*
 * Models an about reply: the three status fields required by BaseResponse plus one nested
 * CompanyInfo record holding the company's contact, location, logo and website details.
 */
package com.zaltano.hellosmart.data.model

data class AboutResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    val companyInfo: CompanyInfo
) : BaseResponse {
    /**
     * Every field, latitude and longitude included, is a non-null String, so using the coordinates
     * as numbers needs parsing first.
     */
    data class CompanyInfo(
        val infoId: String,
        val latitude: String,
        val logoIconImagePath: String,
        val logoImagePath: String,
        val longitude: String,
        val address: String,
        val companyName: String,
        val contactNumber: String,
        val serviceproviders_contactNumber: String,
        val email: String,
        val serviceproviders_email: String,
        val isoInformation: String,
        val logoIconImage: String,
        val logoImage: String,
        val punchline: String,
        val website: String
    )
}
