/*
 * Shows one enquiry's details fetched from the server by id, and lets the signed-in user verify it
 * with an OTP, complete it with a rating and remark, or dial a listed phone number. onCreate reads
 * the user id, access token and role from preferences, wires the listeners and starts
 * enquiryDetails, whose success callback hands the response to setupEnquiryDetails; that method
 * shows or hides sections by status, verification flag, role and existing ratings.
 * verifyEnquiryOTP and sumbitReview post to RemoteDataSource and, when responseClass is "SUCCESS",
 * change the same views in place instead of reloading. setupEnquiryDetails reads roleId, which
 * onCreate assigns only after starting the request, so the response must arrive after onCreate has
 * finished.
 */
package com.zaltano.hellosmart.ui.enquiries

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.EnquiryParams
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.RatingParams
import com.zaltano.hellosmart.data.model.VerifyPrams
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.getDateTimeFromTimeStamp
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.activity_enquiry_details.*

class EnquiryDetailsActivity : AppCompatActivity(), View.OnClickListener {

    // Taken from the "EnquiryId" intent extra and sent with both the details request and the
    // review.
    private lateinit var enquiryId: String
    // Compared with Const.ROLE_ID_SERVICE_PROVIDER to decide which sections this user sees and may
    // act on.
    private lateinit var roleId: String
    // Empty until onCreate loads them from preferences; every request sends these two values.
    private var accessToken = ""
    private var userId = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enquiry_details)

        setSupportActionBar(findViewById(R.id.toolbar))

        // The default "" + null is the four-character string "null", so a missing key gives "null"
        // rather than an empty id.
        userId = PreferenceHelper.customPrefs(this).getString(Key.USERID, "" + null) as String
        accessToken = PreferenceHelper.customPrefs(this).getString(Key.USER_ACCESS_TOKEN, "" + null) as String

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Enquiry Details"

        // Stays hidden until either the server reports the enquiry verified or an OTP check
        // succeeds.
        txtEnquiryVerifyStatus.gone()

        val bundle = intent.extras
        // The !! throws if the launching intent has no "EnquiryId" extra, so callers must always
        // supply it.
        enquiryId = bundle?.getString("EnquiryId")!!
        enquiryDetails(enquiryId)

        txtSPMobileNumber.setOnClickListener(this)
        btnSubmitReview.setOnClickListener(this)
        txtMobileNumber.setOnClickListener(this)
        btnVerifyOtp.setOnClickListener(this)


        edtEnquiryOtp.errorHandler(layoutEnquiryOtp)

        // Ticking the box reveals the rating section and moves focus to the remark field;
        // unticking hides it again.
        cbCompleteEnquiry.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ratingLayoutParent.visible()
                edtRatingRemark.requestFocus()
            } else ratingLayoutParent.gone()
        }

        roleId = PreferenceHelper.customPrefs(this).getString(Key.ROLEID, "" + null) as String
        // A service provider never sees the provider details or customer feedback here, while any
        // other role never gets the OTP section; setupEnquiryDetails can later show feedback
        // sections again.
        if (roleId == Const.ROLE_ID_SERVICE_PROVIDER) {
            layoutServiceProviderdetails.gone()
            layoutCustomerFeedback.gone()
        } else {
            layoutServiceProviderdetails.visible()
            layoutVerifyEnquiry.gone()
        }

    }

    override fun onClick(v: View?) {

        // Branches compare view references, so each button must be the same instance that was
        // registered in onCreate.
        when (v) {
            btnVerifyOtp -> {
                verifyEnquiryOTP()
            }

            btnSubmitReview -> sumbitReview()

            else -> {
                // The remaining clickable views are phone numbers; open the dialer with them
                val phone = (v as TextView).text
                startActivity(Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel://" + phone)
                })

            }
        }


    }

    // Rejects a rating of zero or less before any request; otherwise the float goes as text, so
    // 3.5 stars is sent as "3.5" with status "Completed".
    private fun sumbitReview() {
        val remark = edtRatingRemark.text.toString().trim()
        val rating = enquiryRatingBar.rating
        val params: RatingParams
        if (rating <= 0) {
            tvRatingErrorLable.visible()
            tvRatingErrorLable.text = "Please select rating."
            return
        } else {
            params =
                RatingParams(
                    userId,
                    accessToken,
                    rating = rating.toString(),
                    status = "Completed",
                    remark = remark,
                    enquiryId = enquiryId
                )
        }

        RemoteDataSource.saveReviewRatings(params, object : Callbacks.EnquiryCallback {

            override fun onSuccess(enquiryResponse: EnquiryResponse?) {
                // Shown whatever the result; a null response shows the text "null" because of the
                // string template.
                toast("${enquiryResponse?.responseMessage}")

                if (enquiryResponse?.responseClass.equals("SUCCESS")) {
                    btnSubmitReview.gone()
                    tvRattingSuccess.visible()
                    tvRattingSuccess.text = "Completed"
                    // Checks the remark in the server response, but on a non-blank value displays
                    // the remark typed locally rather than the returned one.
                    if (enquiryResponse?.serviceProviderDetails?.serviceProviderRemark.isNullOrBlank()) layoutRatingRemark.gone() else {
                        edtRatingRemark.setText(remark)
                        // These settings together turn the EditText into read-only, unbordered,
                        // multi-line text.
                        edtRatingRemark.setKeyListener(null)
                        edtRatingRemark.isFocusable = false
                        edtRatingRemark.background = null
                        edtRatingRemark.maxLines = Int.MAX_VALUE
                        edtRatingRemark.isFocusableInTouchMode = false
                    }
                    // Making the bar an indicator and hiding the checkbox stop a second submission
                    // from this screen.
                    enquiryRatingBar.setIsIndicator(true)
                    cbCompleteEnquiry.gone()
                }

            }

            override fun onFailure(throwable: Throwable?) {
                toast("${throwable?.localizedMessage}")
            }


        })


    }


    // A blank OTP sets an error on the input layout and sends nothing; otherwise the loader stays
    // up until either callback dismisses it.
    private fun verifyEnquiryOTP() {
        val otp = edtEnquiryOtp.text.toString()

        if (otp.isBlank()) {
            layoutEnquiryOtp.error = "Please enter OTP."
            return
        } else {
            val params = VerifyPrams(otp, accessToken, userId = userId)

            val dialog = getProgessLoader()
            dialog.show()
            RemoteDataSource.verifyEnquiry(params, object : Callbacks.LoginCallback {

                override fun onSuccess(loginResponse: LoginResponse?) {
                    dialog.dismiss()
                    // On success this reproduces the verified-provider state that
                    // setupEnquiryDetails builds, so both places need to change together.
                    if (loginResponse?.responseClass.equals("SUCCESS")) {
                        layoutVerifyEnquiry.gone()
                        txtEnquiryVerifyStatus.visible()
                        txtEnquiryVerifyStatus.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.checked,
                            0,
                            0,
                            0
                        )
                        txtEnquiryVerifyStatus.text = "Enquiry Verified"
                        cbCompleteEnquiry.visible()
                    }
                    toast("${loginResponse?.responseMessage}")
                }

                override fun onFailure(throwable: Throwable?) {
                    dialog.dismiss()
                    toast("${throwable?.localizedMessage}")
                }

            })


        }


    }


    private fun enquiryDetails(enquiryID: String) {
        val params = EnquiryParams(
            userId = userId,
            accessToken = accessToken,
            enquiryId = enquiryID
        )
        val dialog = getProgessLoader("Please Wait...")
        dialog.show()
        RemoteDataSource.getEnquiryDetails(params, object : Callbacks.EnquiryCallback {

            override fun onSuccess(enquiryResponse: EnquiryResponse?) {
                dialog.dismiss()
                // The nullable equals returns false for a null response, which then reaches the
                // toast branch, so the !! below only runs on a non-null response.
                if (enquiryResponse?.responseClass.equals("SUCCESS")) {

                    setupEnquiryDetails(enquiryResponse!!)
                } else
                    toast("${enquiryResponse?.responseMessage}")
            }

            override fun onFailure(throwable: Throwable?) {
                dialog.dismiss()
                toast("${throwable?.localizedMessage}")
            }


        })

    }

    // Pending and unverified shows only the OTP section, and only to providers; pending and
    // verified gives providers the checkbox and verified label and others a work-in-progress
    // label; any other status shows provider feedback, plus customer feedback for non-providers.
    private fun setupEnquiryDetails(enquiryResponse: EnquiryResponse) {

        val enquiryDetails = enquiryResponse?.enquiryDetails
        val clientDetails = enquiryResponse?.clientDetails

        txtServiceName.text = enquiryDetails?.serviceName
        txtEnquiryDateTime.text = enquiryDetails?.enquiryDateTimeStamp?.getDateTimeFromTimeStamp()
        txtEnquiryNumber.text = enquiryDetails?.enquiryNumber

        if (enquiryDetails?.enquiryStatus == "Pending") {
            layoutCustomerFeedback.gone()
            layoutServiceProviderFeedback.gone()

            if (enquiryDetails?.isEnquiryVerified == "0") {
                if (roleId == Const.ROLE_ID_SERVICE_PROVIDER)
                    layoutVerifyEnquiry.visible()

                ratingLayoutParent.gone()
                layoutCustomerFeedback.gone()
                layoutServiceProviderFeedback.gone()
                cbCompleteEnquiry.gone()
            } else {
                layoutVerifyEnquiry.gone()
                if (roleId == Const.ROLE_ID_SERVICE_PROVIDER) {
                    cbCompleteEnquiry.visible()
                    txtEnquiryVerifyStatus.visible()
                    txtEnquiryVerifyStatus.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.checked,
                        0,
                        0,
                        0
                    )
                    txtEnquiryVerifyStatus.text = "Enquiry Verified"
                }else {
                    cbCompleteEnquiry.gone()
                    txtWorkInProgress.visible()
                }


            }
        } else {
            layoutServiceProviderFeedback.visible()
            if(roleId != Const.ROLE_ID_SERVICE_PROVIDER)layoutCustomerFeedback.visible()
        }

        // A blank description hides its label too, so no empty heading is left.
        if (enquiryDetails?.description.isNullOrBlank()) {
            txtDescLabel.gone()
            txtDescription.gone()
        }else
        txtDescription.text = enquiryDetails?.description


        txtCustomerName.text = clientDetails?.clientName
        txtAddress.text = clientDetails?.clientFullAddress
        txtMobileNumber.text = clientDetails?.clientMobile

        // The !! throws when client details or their rating are null, and toFloat throws on
        // non-numeric text; "4" becomes 4.0 and shows Completed, while "0" shows Pending.
        if (clientDetails?.clientRating?.toFloat()!! > 0f) {
            customerRatingBar.rating = clientDetails.clientRating.toFloat()
            tvCustomerFeedbackStatus.text = "Completed"
            tvCustomerFeedbackStatus.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.checked,
                0,
                0,
                0
            )
            if (!clientDetails.clientRemark.isBlank()) {
                txtCustomerReview.text = clientDetails.clientRemark
            } else {
                lableCustReview.gone()
                txtCustomerReview.gone()
            }
            txtCustomerReviewDate.text = clientDetails.clientReviewDate
        } else {
            txtCustomerReviewDate.gone()
            lableCustReviewDate.gone()
            ratingLabelCust.gone()
            customerRatingBar.gone()
            tvCustomerFeedbackStatus.setTextColor(resources.getColor(R.color.black))
            tvCustomerFeedbackStatus.text = "Pending"
            tvCustomerFeedbackStatus.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.pending,
                0,
                0,
                0
            )
            lableCustReview.gone()
            txtCustomerReview.gone()
        }


        val serviceProviderDetails = enquiryResponse.serviceProviderDetails
        txtServiceProvider.text = serviceProviderDetails.serviceProviderName
        txtSPMobileNumber.text = serviceProviderDetails.serviceProviderMobile

        // A positive provider rating shows the provider feedback even for a pending enquiry and
        // hides the rating input and checkbox, so an enquiry already rated cannot be rated again.
        if (serviceProviderDetails.serviceProviderRating.toFloat() > 0.0f) {
            layoutServiceProviderFeedback.visible()
            ratingLayoutParent.gone()
            cbCompleteEnquiry.gone()
            serviceProviderRatingBar.rating = serviceProviderDetails.serviceProviderRating.toFloat()
            tvServiceProviderFeedbackStatus.text = "Completed"
            tvServiceProviderFeedbackStatus.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.checked,
                0,
                0,
                0
            )
            if (!serviceProviderDetails.serviceProviderRemark.isBlank()) {
                txtServiceProviderReview.text = serviceProviderDetails.serviceProviderRemark
            } else {
                labelServiceProvider.gone()
                txtServiceProviderReview.gone()
            }
            txtServiceProviderReviewDate.text = serviceProviderDetails.serviceProviderReviewDate
        } else {
            labelServiceProviderReviewDate.gone()
            txtServiceProviderReviewDate.gone()
            ratingLabelSP.gone()
            serviceProviderRatingBar.gone()
            tvServiceProviderFeedbackStatus.setTextColor(resources.getColor(R.color.black))
            tvServiceProviderFeedbackStatus.text = "Pending"
            tvServiceProviderFeedbackStatus.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.pending,
                0,
                0,
                0
            )
            labelServiceProvider.gone()
            txtServiceProviderReview.gone()

        }


    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Finishing on the up arrow closes the screen; the call still falls through to
                // super, which supplies the returned value.
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
