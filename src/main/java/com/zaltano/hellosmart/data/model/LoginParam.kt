/*
 * Carries login credentials and device identifiers; usertype defaults to "Service_Provider" unless
 * one is given.
 */
package com.zaltano.hellosmart.data.model

data class LoginParam(
    var email: String,
    var password: String,
    var deviceToken: String,
    var accessToken: String,
    var usertype: String = "Service_Provider",
    var imeiNumber: String,
)
