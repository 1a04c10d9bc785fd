/*
 * Mutable holder of an access token plus optional fields, each defaulting to an empty string
 * except usertype, which defaults to "Service_Provider".
 */
package com.zaltano.hellosmart.data.model

data class OTPPrams(var accessToken :String,var mobile : String? = "", var otp : String? ="", var usertype : String? = "Service_Provider", var password : String? = "", var oldPassword : String? = "", var module : String? = "") {

}
