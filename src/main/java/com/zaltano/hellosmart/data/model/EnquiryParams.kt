/*
 * Mutable enquiry request parameters: callers must supply userId and accessToken, while every
 * other field has a default, with enquiryId defaulting to "1".
 */
package com.zaltano.hellosmart.data.model

data class EnquiryParams(
    var userId: String, var accessToken: String,
    var serviceId: String = "",
    var description: String? = "",
    var enquiryDateTimeStamp: String = "",
    var enquiryId: String = "1",
    var serviceProviderId: String = "" ,
    var cityId: String = "")
