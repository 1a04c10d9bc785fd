/*
 * Groups listener interfaces that hand the result of one backend request to its caller, one
 * interface per response type. Each pairs onSuccess, which takes a nullable response object, with
 * onFailure, which takes a nullable Throwable.
 */
package com.zaltano.hellosmart.data.remote

import com.zaltano.hellosmart.data.model.AboutResponse
import com.zaltano.hellosmart.data.model.BaseResponse
import com.zaltano.hellosmart.data.model.EmergencyContactsResponse
import com.zaltano.hellosmart.data.model.EnquiriesSummaryResponse
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.data.model.FeedbackResponse
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.PackagesResponse
import com.zaltano.hellosmart.data.model.ServicesResponse

/**
 * Has no members of its own and serves only as a namespace, so the listeners are written as
 * Callbacks.LoginCallback and so on.
 */
class Callbacks {

    /**
     * The only listener typed on BaseResponse rather than on a specific response class.
     */
    interface BaseCallback {
        fun onSuccess(baseResponse: BaseResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface LoginCallback {
        fun onSuccess(loginResponse: LoginResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface ServicesCallback {
        fun onSuccess(servicesResponse: ServicesResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface EnquiryCallback {
        fun onSuccess(enquiryResponse: EnquiryResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface EnquiriesSummaryCallback {
        fun onSuccess(summaryResponse: EnquiriesSummaryResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface FeedbackCallback {
        fun onSuccess(feedbackResponse: FeedbackResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface CompanyInfoCallback {
        fun onSuccess(aboutResponse: AboutResponse?)
        fun onFailure(throwable: Throwable?)
    }

    /**
     * Same shape as ServicesCallback. Both receive ServicesResponse, which ApiServices returns for
     * service lists and provider availability alike.
     */
    interface ServiceProviderCallback  {
        fun onSuccess(response: ServicesResponse?)
        fun onFailure(throwable: Throwable?)
    }

    interface PackagesCallback  {
        fun onSuccess(response: PackagesResponse?)
        fun onFailure(throwable: Throwable?)
    }

    /**
     * Matches the EmergencyContactsResponse replies of the emergency contact endpoints.
     */
    interface ContactsCallback  {
        fun onSuccess(response: EmergencyContactsResponse?)
        fun onFailure(throwable: Throwable?)
    }
}
