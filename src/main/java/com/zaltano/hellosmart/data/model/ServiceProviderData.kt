/*
 * Holds one service provider's identity, contact, address, service-area and payment details as a
 * single mutable record, with each value kept as a string and no parsing or checking of amounts,
 * dates or ids.
 */
package com.zaltano.hellosmart.data.model

/**
 * Every property defaults to an empty string, so on the JVM a no-argument constructor exists. Only
 * the service-area fields and packageId accept null, so reading code must handle null there but
 * nowhere else.
 */
data class ServiceProviderData(
    var employeeId: String = "",
    var accessToken: String = "",
    var deviceToken: String = "",
    var imeiNumber: String = "",
    var fullName: String = "",
    var firmName: String = "",
    var email: String = "",
    var mobile: String = "",
    var password: String = "",
    var alternateMobile: String = "",
    var address: String = "",
    var cityName: String = "",
    var cityId: String = "",
    var areaId: String = "",
    var areaName: String = "",
    var landmark: String = "",
    var pincode: String = "",
    var serviceIds: String = "",
    var paymentMode: String = "",
    var amount: String = "",
    var transactionNumber: String = "",
    var paymentDateTime: String = "",
    var chequeNumber: String = "",
    var bankName: String = "",
    var branchName: String = "",
    var serviceCityId: String? = "",
    var serviceCityName: String? = "",
    var serviceAreaId: String? = "",
    var serviceAreaName: String? = "",
    var servicePincode: String? = "",
    var packageId: String? = "",
    var chequeDate: String = ""
)
