/*
 * Request body for the verification calls; optional fields take their defaults.
 */
package com.zaltano.hellosmart.data.model

data class VerifyPrams(
    var verificationCode: String,
    var accessToken: String,
    var mobile:String ?="",
    var usertype:String ?="Service_Provider",
    var userId:String ?=""
)
