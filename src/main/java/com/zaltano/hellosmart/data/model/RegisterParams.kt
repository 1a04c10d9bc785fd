/*
 * Mutable data holder for registration fields; usertype falls back to "Service_Provider" when
 * callers omit it.
 */
package com.zaltano.hellosmart.data.model

data class RegisterParams(
    var fullname: String,
    var firmName: String,
    var usertype: String = "Service_Provider",
    var email: String,
    var mobile: String,
    var password: String,
    var deviceToken: String,
    var accessToken: String
)
