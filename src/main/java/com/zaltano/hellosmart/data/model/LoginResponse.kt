/*
 * Models a login reply with BaseResponse status fields, the user's details and a cities list that
 * may be null.
 */
package com.zaltano.hellosmart.data.model

data class LoginResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    var userDetails: User,
    val cities: List<Cities>?
):BaseResponse
