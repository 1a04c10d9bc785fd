/*
 * Mutable data holder where only accessToken must be supplied; each ID field defaults to an empty
 * string.
 */
package com.zaltano.hellosmart.data.model

data class ServicesParam(
    var userId: String = "",
    var accessToken: String,
    var areaId: String = "",
    var cityId: String = "",
    var serviceId: String = ""
)
