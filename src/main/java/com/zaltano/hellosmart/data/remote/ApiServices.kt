/*
 * Declares the backend endpoints as a Retrofit interface. Each one is a POST whose body object is
 * serialized to JSON and whose reply is parsed into the named response type by the Moshi converter
 * that ApiClient registers. ApiClient.retrofit.create(ApiServices::class.java) can build an
 * implementation, which resolves the relative paths against that client's base URL. Every method
 * returns a Call that sends nothing until it is executed or enqueued. A Call runs only once, so a
 * retry needs clone(). Several endpoints share body types: VerifyPrams serves four calls and
 * OTPPrams serves two.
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
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Describes the API calls to the backend
 */
interface ApiServices {

    /**
     * Registration replies with LoginResponse, the same type as login and the verification calls,
     * so callers can handle all of them through one response shape.
     */
    @POST("users/doRegister_office")
    fun doRegister(@Body registerParams: RegisterParams): Call<LoginResponse>

    /**
     * If only the code and token are set, mobile and userId are sent as empty strings and usertype
     * as Service_Provider, because those are VerifyPrams' defaults.
     */
    @POST("users/verifyMobileNumber_office")
    fun verifyMobileNumber(@Body params: VerifyPrams): Call<LoginResponse>

    /**
     * Verifies the OTP sent at registration; the reply carries the user with a new session.
     */
    @POST("users/verifyDetails_office")
    fun verifyDetails(@Body params: VerifyPrams): Call<LoginResponse>

    @POST("users/doOfficeLogin")
    fun performLogin(@Body param: LoginParam): Call<LoginResponse>

    /**
     * The request goes to users/sendOTP_office. resetPassword below takes the same OTPPrams body
     * type.
     */
    @POST("users/sendOTP_office")
    fun forgotPassword(@Body base: OTPPrams): Call<LoginResponse>

    /**
     * Resend takes VerifyPrams, so the same object built for verification can be passed again.
     */
    @POST("users/resendOTP_office")
    fun resendOTP(@Body params: VerifyPrams): Call<LoginResponse>

    @POST("users/getProfileDetails")
    fun getProfileDetails(@Body base: BaseParam): Call<LoginResponse>

    /**
     * The whole User object is serialized as the body rather than a separate params type.
     */
    @POST("users/updateProfile")
    fun updateProfile(@Body user: User): Call<LoginResponse>

    @POST("services/getServices")
    fun getServices(@Body base: BaseParam): Call<ServicesResponse>

    @POST("enquiries/generateEnquiry")
    fun generateEnquiry(@Body enqParams: EnquiryParams): Call<EnquiryResponse>

    @POST("enquiries/getTodayEnquiries")
    fun getEnquiries(@Body base: BaseParam): Call<EnquiryResponse>

    /**
     * Takes FeedbackParams although the parameter is named baseParam. shareFeedback sends the same
     * body type.
     */
    @POST("feedbacks/getFeedbackDetails")
    fun getFeedbackDetails(@Body baseParam: FeedbackParams): Call<FeedbackResponse>

    @POST("feedbacks/shareFeedback")
    fun shareFeedback(@Body feedbackParams: FeedbackParams): Call<FeedbackResponse>

    @POST("feedbacks/getFeedbacks")
    fun getFeedbacks(@Body baseParam: BaseParam): Call<FeedbackResponse>

    @POST("company/getCompanyInfo")
    fun getCompanyInfo(@Body base: BaseParam): Call<AboutResponse>

    /**
     * Both service-provider enquiry calls take EnquiryParams, the same type that generateEnquiry
     * sends.
     */
    @POST("enquiries/getServiceProviderEnquiries")
    fun getServiceProviderEnquiries(@Body base: EnquiryParams): Call<EnquiryResponse>

    @POST("enquiries/getServiceProviderEnquiryDetails")
    fun getEnquiryDetails(@Body base: EnquiryParams): Call<EnquiryResponse>

    /**
     * Sits under the enquiries path but takes VerifyPrams and replies with LoginResponse, like the
     * user verification calls.
     */
    @POST("enquiries/verifyEnquiry")
    fun verifyEnquiry(@Body params: VerifyPrams): Call<LoginResponse>

    /**
     * The reply is parsed as EnquiryResponse, not as a rating-specific type.
     */
    @POST("enquiries/submitServiceProviderReview")
    fun saveReviewRatings(@Body ratingParams: RatingParams): Call<EnquiryResponse>

    @POST("services/getAllServices")
    fun getAllServices(@Body base: BaseParam): Call<ServicesResponse>

    /**
     * This area variant takes ServicesParam instead of BaseParam. getServiceProviderAvailability
     * uses the same body type.
     */
    @POST("services/getAllServicesAsPerArea")
    fun getAllServicesAsPerArea(@Body base: ServicesParam): Call<ServicesResponse>

    /**
     * The enquiry form details come back as ServicesResponse, while the listing form from
     * getEnquiryListingFormDetails comes back as EnquiryResponse.
     */
    @POST("enquiries/getEnquiryFormDetails")
    fun getEnquiryFormDetails(@Body base: BaseParam): Call<ServicesResponse>

    @POST("enquiries/getEnquirySummaryFormDetails")
    fun getEnquirySummaryFormDetails(@Body params: BaseParam): Call<EnquiriesSummaryResponse>

    @POST("enquiries/getEnquirySummary")
    fun getEnquirySummary(@Body params: EnquiryParams): Call<EnquiriesSummaryResponse>

    /**
     * Adding a provider replies with ServicesResponse, the same type the availability calls
     * return.
     */
    @POST("users/addServiceProvider")
    fun addServiceProvider(@Body params: ServiceProviderData): Call<ServicesResponse>

    @POST("enquiries/getEnquiryListingFormDetails")
    fun getEnquiryListingFormDetails(@Body base: BaseParam): Call<EnquiryResponse>

    @POST("users/preServiceProviderAvailability")
    fun preServiceProviderAvailability(@Body base: BaseParam): Call<ServicesResponse>

    @POST("users/getServiceProviderAvailability")
    fun getServiceProviderAvailability(@Body base: ServicesParam): Call<ServicesResponse>

    @POST("packages/getPackages")
    fun getPackages(@Body params: BaseParam): Call<PackagesResponse>

    /**
     * The pre-form fetch and addEmergencyContactForm both parse EmergencyContactsResponse. The add
     * call's body is Contacts.
     */
    @POST("other_services/getPreAddEmergencyContactForm")
    fun getPreAddEmergencyContactForm(@Body params: BaseParam):
            Call<EmergencyContactsResponse>

    @POST("other_services/addEmergencyContact")
    fun addEmergencyContactForm(@Body params: Contacts): Call<EmergencyContactsResponse>

    /**
     * Pairs with forgotPassword through the shared OTPPrams body type.
     */
    @POST("users/resetPassword_office")
    fun resetPassword(@Body base: OTPPrams): Call<LoginResponse>

    /**
     * Logout takes only BaseParam and replies with LoginResponse.
     */
    @POST("users/doLogout")
    fun doLogout(@Body base: BaseParam): Call<LoginResponse>
}
