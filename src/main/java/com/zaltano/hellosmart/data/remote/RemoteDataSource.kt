/*
 * Wraps endpoints of the ApiServices Retrofit interface so that each request runs asynchronously
 * and its outcome goes to one of the interfaces nested in Callbacks. Each method builds a fresh
 * Call from the shared webClient and enqueues it. It then passes either the Throwable to onFailure
 * or the parsed body, which may be null, to onSuccess. No results are cached and no state is kept
 * between calls apart from webClient itself. verifyOrResendOTP is the only method that picks among
 * several endpoints and writes into its argument, and no method returns a value, so all results
 * arrive later through the callback.
 */
package com.zaltano.hellosmart.data.remote

import com.zaltano.hellosmart.data.model.AboutResponse
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Contacts
import com.zaltano.hellosmart.data.model.EmergencyContactsResponse
import com.zaltano.hellosmart.data.model.EnquiriesSummaryResponse
import com.zaltano.hellosmart.data.model.EnquiryParams
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.data.model.FeedbackParams
import com.zaltano.hellosmart.data.model.FeedbackResponse
import com.zaltano.hellosmart.data.model.LoginParam
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.OTPPrams
import com.zaltano.hellosmart.data.model.PackagesResponse
import com.zaltano.hellosmart.data.model.RatingParams
import com.zaltano.hellosmart.data.model.RegisterParams
import com.zaltano.hellosmart.data.model.ServiceProviderData
import com.zaltano.hellosmart.data.model.ServicesParam
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.model.User
import com.zaltano.hellosmart.data.model.VerifyPrams
import com.zaltano.hellosmart.data.remote.Callbacks.CompanyInfoCallback
import com.zaltano.hellosmart.data.remote.Callbacks.ContactsCallback
import com.zaltano.hellosmart.data.remote.Callbacks.EnquiriesSummaryCallback
import com.zaltano.hellosmart.data.remote.Callbacks.EnquiryCallback
import com.zaltano.hellosmart.data.remote.Callbacks.FeedbackCallback
import com.zaltano.hellosmart.data.remote.Callbacks.LoginCallback
import com.zaltano.hellosmart.data.remote.Callbacks.PackagesCallback
import com.zaltano.hellosmart.data.remote.Callbacks.ServiceProviderCallback
import com.zaltano.hellosmart.data.remote.Callbacks.ServicesCallback

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As a Kotlin object this is one shared instance, created on first access, so webClient below is
 * built once and reused by all methods.
 */
object RemoteDataSource {

    /**
     * A proxy generated by Retrofit from ApiServices on the ApiClient.retrofit instance. Each of
     * its methods returns a new Call, and a Call can be enqueued only once, so every wrapper below
     * asks for a new one per request instead of storing it.
     */
    private val webClient = ApiClient.retrofit.create(ApiServices::class.java)

    /**
     * Sends the LoginParam and reports a LoginResponse. LoginCallback is also the result type for
     * the register, logout, password, OTP, profile and enquiry verification calls, so one handler
     * type serves all of them.
     */
    fun doLogin(loginParam: LoginParam, callback: LoginCallback) {
        // enqueue returns at once and the request runs in the background; Retrofit then calls
        // exactly one of the two overrides below, once.
        webClient.performLogin(loginParam).enqueue(object : Callback<LoginResponse> {

            // Called when no usable HTTP reply is obtained, for example with no connection or a
            // body that cannot be converted. The Throwable is passed on unchanged, and the
            // callback must accept null because the signature allows it.
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                // Retrofit calls onResponse for any HTTP status, and body() is null when the
                // status is not 2xx or the body is empty. A 401 reply, for example, reaches
                // onSuccess with null rather than onFailure, and neither the status code nor the
                // error body is forwarded.
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Uses the same LoginResponse and LoginCallback as doLogin, with RegisterParams as the
     * argument, so a registration result goes to the same kind of handler as a login.
     */
    fun doRegister(registerParams: RegisterParams, callback: LoginCallback) {
        webClient.doRegister(registerParams).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Reports through ServicesCallback, like getAllServices, preServiceProviderAvailability,
     * getAllServicesAsPerArea, getServices and getServiceProviderAvailability. These methods
     * differ only in the ApiServices method called and the parameter type.
     */
    fun getEnquiryFormDetails(baseParam: BaseParam, callback: ServicesCallback) {
        webClient.getEnquiryFormDetails(baseParam).enqueue(object : Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<ServicesResponse>?,
                response: Response<ServicesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Takes only a BaseParam; getAllServicesAsPerArea is the variant that takes a ServicesParam
     * instead.
     */
    fun getAllServices(baseParam: BaseParam, callback: ServicesCallback) {
        webClient.getAllServices(baseParam).enqueue(object : Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<ServicesResponse>?,
                response: Response<ServicesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Takes a BaseParam, while getServiceProviderAvailability takes a ServicesParam; both report a
     * ServicesResponse through ServicesCallback.
     */
    fun preServiceProviderAvailability(baseParam: BaseParam, callback: ServicesCallback) {
        webClient.preServiceProviderAvailability(baseParam).enqueue(object :
            Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<ServicesResponse>?,
                response: Response<ServicesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * The ServicesParam is handed to ApiServices as given; nothing in this object checks or fills
     * in its fields, so callers must set them beforehand.
     */
    fun getAllServicesAsPerArea(servicesParam: ServicesParam, callback: ServicesCallback) {
        webClient.getAllServicesAsPerArea(servicesParam).enqueue(object :
            Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<ServicesResponse>?,
                response: Response<ServicesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Only sends the request and forwards the reply. This object holds no user state, so any local
     * sign-out work has to happen in the callback.
     */
    fun doLogout(baseParam: BaseParam, callback: LoginCallback) {
        webClient.doLogout(baseParam).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * forgotPassword and resetPassword take the same OTPPrams type and report through
     * LoginCallback; they differ only in the ApiServices method called.
     */
    fun forgotPassword(param: OTPPrams, callback: LoginCallback) {
        webClient.forgotPassword(param).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * The callback alone does not say which of the two requests produced a given LoginResponse, so
     * each request needs its own callback instance if the replies must be told apart.
     */
    fun resetPassword(param: OTPPrams, callback: LoginCallback) {
        webClient.resetPassword(param).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Chooses one of three ApiServices calls from the argument values and reports all of them
     * through the same LoginCallback. If baseParam holds mobile "98" and userId "7", resendOTP is
     * called whatever the mobile argument is. If baseParam.mobile is null and the argument is
     * "98", verifyMobileNumber is called. If both are missing and the argument is "" or "  ",
     * verifyDetails is called.
     */
    fun verifyOrResendOTP(baseParam: VerifyPrams, callback: LoginCallback, mobile: String = "") {
        // One Callback object serves whichever branch runs; each invocation enqueues only one
        // call, so the object is used once.
        val responseCallback = object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        }
        // Both mobile and user id known: resend; otherwise verify the given mobile or the details
        if (!baseParam.mobile.isNullOrEmpty() && !baseParam.userId.isNullOrEmpty()) {
            // Both fields must be non-null and non-empty. A value made only of spaces, such as "
            // ", still counts as present here because isNullOrEmpty does not trim.
            webClient.resendOTP(baseParam)
                .enqueue(responseCallback)
        } else {
            // This check is stricter than the one above: a mobile argument made only of spaces
            // counts as absent and falls through to verifyDetails.
            if (mobile.isNotBlank()) {
                // Writes into the caller's VerifyPrams, so the object keeps this mobile after the
                // call. If it is reused later with a userId set, it takes the resend branch.
                baseParam.mobile = mobile
                webClient.verifyMobileNumber(baseParam)
                    .enqueue(responseCallback)
            } else {
                // Reached when the mobile argument is blank and baseParam lacks a mobile or a
                // userId; baseParam is sent unchanged.
                webClient.verifyDetails(baseParam)
                    .enqueue(responseCallback)
            }
        }
    }

    /**
     * Same flow as getAllServices with a different ApiServices method, reporting a
     * ServicesResponse through ServicesCallback.
     */
    fun getServices(baseParam: BaseParam, callback: ServicesCallback) {
        webClient.getServices(baseParam).enqueue(object : Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<ServicesResponse>?,
                response: Response<ServicesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * The enquiry reads and writes below share EnquiryCallback and EnquiryResponse and take either
     * a BaseParam or an EnquiryParams.
     */
    fun getEnquiries(baseParam: BaseParam, callback: EnquiryCallback) {
        webClient.getEnquiries(baseParam).enqueue(object : Callback<EnquiryResponse> {
            override fun onFailure(call: Call<EnquiryResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<EnquiryResponse>?,
                response: Response<EnquiryResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Takes EnquiryParams, while getEnquiries takes a BaseParam; both deliver an EnquiryResponse.
     */
    fun getServiceProviderEnquiries(params: EnquiryParams, callback: EnquiryCallback) {
        webClient.getServiceProviderEnquiries(params).enqueue(object : Callback<EnquiryResponse> {
            override fun onFailure(call: Call<EnquiryResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<EnquiryResponse>?,
                response: Response<EnquiryResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Unlike getEnquiryFormDetails, which reports through ServicesCallback, this form request
     * reports an EnquiryResponse through EnquiryCallback.
     */
    fun getEnquiryListingFormDetails(baseParam: BaseParam, callback: EnquiryCallback) {
        webClient.getEnquiryListingFormDetails(baseParam)
            .enqueue(object : Callback<EnquiryResponse> {
                override fun onFailure(call: Call<EnquiryResponse>?, t: Throwable?) {
                    callback.onFailure(t)
                }

                override fun onResponse(
                    call: Call<EnquiryResponse>?,
                    response: Response<EnquiryResponse>?
                ) {
                    callback.onSuccess(response?.body())
                }
            })
    }

    /**
     * Takes a ServicesParam, the same type as getAllServicesAsPerArea, even though the parameter
     * is named baseParam.
     */
    fun getServiceProviderAvailability(baseParam: ServicesParam, callback: ServicesCallback) {
        webClient.getServiceProviderAvailability(baseParam)
            .enqueue(object : Callback<ServicesResponse> {
                override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                    callback.onFailure(t)
                }

                override fun onResponse(
                    call: Call<ServicesResponse>?,
                    response: Response<ServicesResponse>?
                ) {
                    callback.onSuccess(response?.body())
                }
            })
    }

    /**
     * Uses EnquiryParams, the type also accepted by getServiceProviderEnquiries, generateEnquiry
     * and getEnquirySummary.
     */
    fun getEnquiryDetails(baseParam: EnquiryParams, callback: EnquiryCallback) {
        webClient.getEnquiryDetails(baseParam).enqueue(object : Callback<EnquiryResponse> {
            override fun onFailure(call: Call<EnquiryResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<EnquiryResponse>?,
                response: Response<EnquiryResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Sends RatingParams but reports through EnquiryCallback, so the reply is parsed as an
     * EnquiryResponse.
     */
    fun saveReviewRatings(baseParam: RatingParams, callback: EnquiryCallback) {
        webClient.saveReviewRatings(baseParam).enqueue(object : Callback<EnquiryResponse> {
            override fun onFailure(call: Call<EnquiryResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<EnquiryResponse>?,
                response: Response<EnquiryResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * getFeedbacks, shareFeedback and getFeedbackDetails all report a FeedbackResponse through
     * FeedbackCallback; only getFeedbacks takes a BaseParam rather than FeedbackParams.
     */
    fun getFeedbacks(baseParam: BaseParam, callback: FeedbackCallback) {
        webClient.getFeedbacks(baseParam).enqueue(object : Callback<FeedbackResponse> {
            override fun onFailure(call: Call<FeedbackResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<FeedbackResponse>?,
                response: Response<FeedbackResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    fun shareFeedback(feedbackParams: FeedbackParams, callback: FeedbackCallback) {
        webClient.shareFeedback(feedbackParams).enqueue(object : Callback<FeedbackResponse> {
            override fun onFailure(call: Call<FeedbackResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<FeedbackResponse>?,
                response: Response<FeedbackResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Takes the same FeedbackParams type as shareFeedback, so one params object can serve both
     * requests.
     */
    fun getFeedbackDetails(feedbackParams: FeedbackParams, callback: FeedbackCallback) {
        webClient.getFeedbackDetails(feedbackParams).enqueue(object : Callback<FeedbackResponse> {
            override fun onFailure(call: Call<FeedbackResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<FeedbackResponse>?,
                response: Response<FeedbackResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * The only method that uses CompanyInfoCallback; its reply is parsed as an AboutResponse.
     */
    fun getCompanyInfo(baseParam: BaseParam, callback: CompanyInfoCallback) {
        webClient.getCompanyInfo(baseParam).enqueue(object : Callback<AboutResponse> {
            override fun onFailure(call: Call<AboutResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<AboutResponse>?,
                response: Response<AboutResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Profile reads and updates reuse LoginCallback, so they deliver a LoginResponse just as login
     * does.
     */
    fun getProfileDetails(baseParam: BaseParam, callback: LoginCallback) {
        webClient.getProfileDetails(baseParam).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * The User model itself is passed as the argument instead of a separate params type.
     */
    fun updateProfile(user: User, callback: LoginCallback) {
        webClient.updateProfile(user).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * A null body in onSuccess here can mean an HTTP error reply, because status codes are not
     * forwarded to the callback.
     */
    fun generateEnquiry(enqParams: EnquiryParams, callback: EnquiryCallback) {
        webClient.generateEnquiry(enqParams).enqueue(object : Callback<EnquiryResponse> {
            override fun onFailure(call: Call<EnquiryResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<EnquiryResponse>?,
                response: Response<EnquiryResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Uses ServiceProviderCallback, yet the reply type is ServicesResponse, the same type the
     * service lookups return.
     */
    fun addServiceProvider(params: ServiceProviderData, callback: ServiceProviderCallback) {
        webClient.addServiceProvider(params).enqueue(object : Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<ServicesResponse>?,
                response: Response<ServicesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Takes VerifyPrams like verifyOrResendOTP, but it always calls a single endpoint and does not
     * modify its argument.
     */
    fun verifyEnquiry(params: VerifyPrams, callback: LoginCallback) {
        webClient.verifyEnquiry(params).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<LoginResponse>?,
                response: Response<LoginResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * Reports an EnquiriesSummaryResponse through EnquiriesSummaryCallback; getEnquirySummary does
     * the same with EnquiryParams.
     */
    fun getEnquirySummaryFormDetails(params: BaseParam, callback: EnquiriesSummaryCallback) {
        webClient.getEnquirySummaryFormDetails(params)
            .enqueue(object : Callback<EnquiriesSummaryResponse> {
                override fun onFailure(call: Call<EnquiriesSummaryResponse>?, t: Throwable?) {
                    callback.onFailure(t)
                }

                override fun onResponse(
                    call: Call<EnquiriesSummaryResponse>?,
                    response: Response<EnquiriesSummaryResponse>?
                ) {
                    callback.onSuccess(response?.body())
                }
            })
    }

    /**
     * The only method that uses PackagesCallback and PackagesResponse.
     */
    fun getPackages(params: BaseParam, callback: PackagesCallback) {
        webClient.getPackages(params).enqueue(object : Callback<PackagesResponse> {
            override fun onFailure(call: Call<PackagesResponse>?, t: Throwable?) {
                callback.onFailure(t)
            }

            override fun onResponse(
                call: Call<PackagesResponse>?,
                response: Response<PackagesResponse>?
            ) {
                callback.onSuccess(response?.body())
            }
        })
    }

    /**
     * The emergency-contact form read and add share ContactsCallback and
     * EmergencyContactsResponse. This one takes a BaseParam, while addEmergencyContactForm takes a
     * Contacts object.
     */
    fun getPreAddEmergencyContactForm(params: BaseParam, callback: ContactsCallback) {
        webClient.getPreAddEmergencyContactForm(params)
            .enqueue(object : Callback<EmergencyContactsResponse> {
                override fun onFailure(call: Call<EmergencyContactsResponse>?, t: Throwable?) {
                    callback.onFailure(t)
                }

                override fun onResponse(
                    call: Call<EmergencyContactsResponse>?,
                    response: Response<EmergencyContactsResponse>?
                ) {
                    callback.onSuccess(response?.body())
                }
            })
    }

    fun addEmergencyContactForm(params: Contacts, callback: ContactsCallback) {
        webClient.addEmergencyContactForm(params)
            .enqueue(object : Callback<EmergencyContactsResponse> {
                override fun onFailure(call: Call<EmergencyContactsResponse>?, t: Throwable?) {
                    callback.onFailure(t)
                }

                override fun onResponse(
                    call: Call<EmergencyContactsResponse>?,
                    response: Response<EmergencyContactsResponse>?
                ) {
                    callback.onSuccess(response?.body())
                }
            })
    }

    /**
     * As with every method here, this returns at once and the callback runs later, once per
     * request, with either a possibly null body or a Throwable.
     */
    fun getEnquirySummary(params: EnquiryParams, callback: EnquiriesSummaryCallback) {
        webClient.getEnquirySummary(params)
            .enqueue(object : Callback<EnquiriesSummaryResponse> {
                override fun onFailure(call: Call<EnquiriesSummaryResponse>?, t: Throwable?) {
                    callback.onFailure(t)
                }

                override fun onResponse(
                    call: Call<EnquiriesSummaryResponse>?,
                    response: Response<EnquiriesSummaryResponse>?
                ) {
                    callback.onSuccess(response?.body())
                }
            })
    }

}
