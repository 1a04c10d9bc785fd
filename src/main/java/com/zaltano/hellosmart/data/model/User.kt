package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The signed-in user: login, registration and profile replies carry it as userDetails, and
 * updateProfile sends it back. Every member is nullable and defaults to null, so a reply may leave
 * any of them out and the positional profile update can stop after servicePincode.
 */
@Parcelize
data class User(
    val userId: String? = null,
    val userNumber: String? = null,
    val fullname: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val firmName: String? = null,
    val accessToken: String? = null,
    val roleId: String? = null,
    val roleName: String? = null,
    val verificationCode: String? = null,
    val alternateMobile: String? = null,
    val address: String? = null,
    val cityId: String? = null,
    val cityName: String? = null,
    val areaName: String? = null,
    val areaId: String? = null,
    val isAddressEditable: Boolean? = null,
    val landmark: String? = null,
    val pincode: String? = null,
    var serviceIds: String? = null,
    val isServiceAddressEditable: Boolean? = null,
    val isProfileVerified: String? = null,
    var serviceCityId: String? = null,
    var serviceCityName: String? = null,
    var serviceAreaId: String? = null,
    var serviceAreaName: String? = null,
    var servicePincode: String? = null,
    val packageId: String? = null,
    val packageName: String? = null,
    val packageActivationDate: String? = null,
    val packageExpiryDate: String? = null,
    val showPackageDetails: Boolean? = null,
    val isProfileCompleted: String? = null,
    val isMobileNumberVerified: String? = null
) : Parcelable
