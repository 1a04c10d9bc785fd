/*
 * Carries one feedback record, including an optional reply, between Android components.
 */
package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates parcel code from constructor properties; only feedbackReply may be null.
 */
@Parcelize
data class FeedbackDetails(
    var feedbackId: String,
    var feedbackNumber: String,
    var userId: String,
    var serviceId: String,
    var feedbackSubject: String,
    var description: String,
    var status: String,
    var feedbackStatus: String,
    var feedbackReply:String?,
    var serviceName: String
) :Parcelable{
}
