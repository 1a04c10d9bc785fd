/*
 * Holds one reply about enquiries: the three BaseResponse fields plus enquiry lists,
 * single-enquiry, provider, client and review payloads. Only EnquiryDetails is Parcelable, so it
 * is the one piece that can travel inside an Android Bundle or Intent.
 */
package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * All payload properties are non-nullable types, so every one must be supplied when an instance is
 * built.
 */
data class EnquiryResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    val enquiries: Enquiries,
    val serviceProviders: List<ServiceProviderDetails>,
    val enquiryDetails: EnquiryDetails,
    val serviceProviderDetails: ServiceProviderDetails,
    val clientDetails: ClientDetails,
    val reviewDetails: ReviewDetails
    ) : BaseResponse {

    /**
     * Both lists are var, so either can be swapped for a new list after construction.
     */
    data class Enquiries(
        var pendingEnquiries: List<EnquiryDetails>,
        var completedEnquiries: List<EnquiryDetails>
    )

    /**
     * Parcelize generates the parcel code from the constructor properties in order; only
     * serviceProviderName may be null, and flags such as isEnquiryVerified stay strings.
     */
    @Parcelize
    data class EnquiryDetails(
        val enquiryId: String,
        val enquiryNumber: String,
        val userId: String,
        val description: String,
        val enquiryStatus: String,
        val isEnquiryVerified: String,
        val verificationCode: String,
        val serviceId: String,
        val serviceName: String,
        val clientName: String,
        val clientMobile: String,
        val clientFullAddress: String,
        val clientAddress: String,
        val clientAreaName: String,
        val clientLandmark: String,
        val clientCityName: String,
        val clientPincode: String,
        val enquiryTime: String,
        val enquiryDateTimeStamp: String,
        val serviceProviderName: String?,
        val enquiryDateTime: String
    ) : Parcelable

    /**
     * With the defaults, passing just reviewRatingId and reviewReceivedMessage gives an empty
     * review and rating "0".
     */
    data class ReviewDetails(
        var reviewRatingId: String,
        var review: String = "",
        var reviewReceivedMessage: String?,
        var rating: String = "0"
    )

}
