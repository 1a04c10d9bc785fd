/*
 * Shows a feedback screen in one of two modes, picked by the "Mode" intent extra. In add mode,
 * services are loaded from RemoteDataSource into a spinner, and a new feedback is submitted. In
 * view mode, an existing FeedbackDetails is shown read-only, and its reply is fetched only when
 * its status is "Resolved". In add mode, the spinner's first entry is a placeholder with id "0".
 * selectedServiceId follows the spinner, and validateUserData refuses to submit while it is "0". A
 * successful submit returns RESULT_OK with the returned details under "Data" and closes the
 * screen.
 */
package com.zaltano.hellosmart.ui.feedback

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.FeedbackDetails
import com.zaltano.hellosmart.data.model.FeedbackParams
import com.zaltano.hellosmart.data.model.FeedbackResponse
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.model.SubService
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.HallosmartApplication
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.visible
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.errorHandler
import kotlinx.android.synthetic.main.activity_raise_feedback.*

class RaiseFeedbackActivity : AppCompatActivity() {

    // Holds the user id and access token. It is assigned first in onCreate, before either mode
    // reads it.
    private lateinit var mPreference: SharedPreferences
    // Falls back to Const.ADD when the extra is missing. Any value other than ADD or VIEW sets up
    // neither mode.
    private var activityMode: Int = 0
    // Backs the spinner directly: the adapter wraps this same list, so adding to it and then
    // calling notifyDataSetChanged refreshes the spinner.
    private var mLocalSubServices: ArrayList<SubService>? = ArrayList()
    // Id of the chosen service, where "0" means the placeholder. Only add mode assigns it.
    private lateinit var selectedServiceId:String
    private lateinit var servicesAdapter: ArrayAdapter<SubService>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPreference = PreferenceHelper.customPrefs(this)
        setContentView(R.layout.activity_raise_feedback)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Share Your Feedback"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        activityMode = intent.extras?.getInt("Mode", Const.ADD)!!
        if (activityMode == Const.ADD) {
            supportActionBar?.title = "Share Your Feedback"
            // This id is used to preselect the matching spinner entry once the services arrive.
            val serviceId = intent.extras?.getString("ServiceId")!!
            setupAddMode(serviceId = serviceId)
        } else if (activityMode == Const.VIEW) {
            supportActionBar?.title = "Feedback Details"
            val data = intent.extras?.getParcelable<FeedbackDetails>("Data")!!
            setupViewMode(data = data)
        }

        // The listener is attached in both modes, but view mode hides the button, so only add mode
        // submits.
        btnRaiseFeedback.setOnClickListener {
            validateUserData()
        }
    }

    private fun setupViewMode(data: FeedbackDetails) {
        btnRaiseFeedback.gone()
        FeedbackServicesSpinner.gone()
        edtFeedbackServiceName.visible()
        edtFeedbackServiceName.setText(data.serviceName)
        // A null key listener together with disabled focus makes the field display-only. Clearing
        // the background removes its input-field look.
        edtFeedbackServiceName.keyListener = null
        edtFeedbackServiceName.isFocusable = false
        edtFeedbackServiceName.isFocusableInTouchMode = false
        edtFeedbackServiceName.background = null

        // The description field is hidden when the description is empty. The description text
        // is still set below either way.
        if (data.description.isEmpty()) {
            layoutFeedbackDesc.gone()
        }
        edtFeedbackSubject.visible()
        edtFeedbackSubject.setText(data.feedbackSubject)
        edtFeedbackSubject.keyListener = null
        edtFeedbackSubject.isFocusable = false
        // An unbounded line count lets a long subject show in full.
        edtFeedbackSubject.maxLines = Integer.MAX_VALUE
        edtFeedbackSubject.isFocusableInTouchMode = false
        edtFeedbackSubject.background = null
        edtFeedbackDesc.visible()
        edtFeedbackDesc.setText(data.description)
        edtFeedbackDesc.keyListener = null
        edtFeedbackDesc.isFocusable = false
        edtFeedbackDesc.maxLines = Integer.MAX_VALUE
        edtFeedbackDesc.isFocusableInTouchMode = false
        edtFeedbackDesc.background = null
        // Feedback whose status is not "Resolved" hides both the reply header and the reply text.
        // Only resolved feedback triggers the reply lookup.
        if (data.feedbackStatus != "Resolved") {
            FeedbackheaderView.gone()
            txtHallosmartFeedback.gone()
        } else {
            FeedbackheaderView.visible()
            val loader = getProgessLoader("Loading Feedback details...")
            loader.show()
            // A missing preference falls back to the text "null"
            val userId = mPreference.getString(Key.USERID, "" + null) as String
            val token = mPreference.getString(Key.USER_ACCESS_TOKEN, "" + null) as String
            val id = data.feedbackId
            // Service id, subject and description are left empty; only the credentials and the
            // feedback id matter for this lookup.
            val param = FeedbackParams(userId, token, "", "", "", id)
            RemoteDataSource.getFeedbackDetails(param, object : Callbacks.FeedbackCallback {

                override fun onSuccess(feedbackResponse: FeedbackResponse?) {
                    loader.dismiss()
                    // The reply is shown only when responseClass is "SUCCESS". Otherwise the
                    // server message is toasted, and a null message shows as the text "null".
                    if (feedbackResponse?.responseClass == "SUCCESS") {
                        FeedbackheaderView.visible()
                        txtHallosmartFeedback.visible()
                        txtHallosmartFeedback.text =
                            feedbackResponse?.feedbackDetails?.feedbackReply
                    } else {
                        toast(
                            "" + feedbackResponse?.responseMessage
                        )
                    }
                }

                override fun onFailure(throwable: Throwable?) {
                    loader.dismiss()
                    toast("" + throwable?.localizedMessage)
                }
            })
        }
    }


    private fun setupAddMode(serviceId: String) {
        val loader = getProgessLoader("Loading Services...")
        loader.show()
        // The services list is requested with the default access token rather than the stored user
        // token.
        var param = BaseParam("", Key.DEFAULT_ACCESS_TOKEN)
        RemoteDataSource.getEnquiryFormDetails(param, object : Callbacks.ServicesCallback {
            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                toast("" + throwable?.localizedMessage)
            }

            override fun onSuccess(servicesResponse: ServicesResponse?) {
                loader.dismiss()
                // If the response is not "SUCCESS" or has no services, nothing happens: no toast,
                // and the spinner stays empty.
                if (servicesResponse?.responseClass?.equals("SUCCESS") == true && !servicesResponse.services.isEmpty()) {
                    // A copy without the placeholder is kept on the application object.
                    HallosmartApplication.subServices = arrayListOf<SubService>().apply {
                        servicesResponse.services.forEach {
                            add(SubService(it.serviceId, it.serviceName))
                        }
                    }
                    mLocalSubServices?.addAll(arrayListOf<SubService>().apply {
                        servicesResponse.services.forEach {
                            add(SubService(it.serviceId, it.serviceName))
                        }
                    })
                    // The placeholder goes to index 0 after the services are added, which shifts
                    // each real service down by one. A service at response index 2 ends up at
                    // spinner position 3.
                    val service = SubService("0", "-SELECT-")
                    mLocalSubServices?.add(0, service)
                    servicesAdapter.notifyDataSetChanged()
                    // When an entry's id matches the passed serviceId, the spinner selects it,
                    // which fires the listener below. With no match, the placeholder stays
                    // selected.
                    mLocalSubServices?.forEach {
                        if (it.serviceId == serviceId) {
                            FeedbackServicesSpinner.setSelection(mLocalSubServices?.indexOf(it)!!)
                        }
                    }
                }
            }
        })

        // Set from the extra right away, so a submit made before the list loads uses the passed
        // id.
        selectedServiceId = serviceId
        FeedbackheaderView.gone()
        txtHallosmartFeedback.gone()

        servicesAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, mLocalSubServices
        );
        servicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        FeedbackServicesSpinner.adapter = servicesAdapter

        FeedbackServicesSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // Position 0 is the placeholder, so picking it sets the id to "0" and shows
                    // the error label.
                    selectedServiceId = servicesAdapter.getItem(position).serviceId
                    if (position == 0) {
                        txtSpinnerErrorLabel.text = "Please select service."
                        txtSpinnerErrorLabel.visible()
                    } else {
                        txtSpinnerErrorLabel.gone()
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
    }

    private fun validateUserData() {
        val subject = edtFeedbackSubject.text.toString()
        val desc = edtFeedbackDesc.text.toString()
        edtFeedbackDesc.errorHandler(layoutFeedbackDesc)
        edtFeedbackSubject.errorHandler(layoutFeedbackDesc)
        // The service is checked before the subject. The description may be empty.
        if (selectedServiceId == "0") {
            txtSpinnerErrorLabel.text = "Please select service."
            txtSpinnerErrorLabel.visible()
            return
        } else if (subject.isEmpty()) {
            layoutFeedbackSubject.error = "Please enter subject."
            return
        }
        // A missing preference falls back to the text "null"
        val userId = mPreference.getString(Key.USERID, "" + null) as String
        val token = mPreference.getString(Key.USER_ACCESS_TOKEN, "" + null) as String
        // This five-argument form sends the chosen service and the text. View mode's lookup
        // instead adds the feedback id as a sixth argument.
        val param = FeedbackParams(
            userId, token,
            selectedServiceId, subject, desc
        )

        val loader = getProgessLoader("Loading Feedback...")
        loader.show()
        RemoteDataSource.shareFeedback(param, object : Callbacks.FeedbackCallback {

            override fun onSuccess(feedbackResponse: FeedbackResponse?) {
                loader.dismiss()
                toast("" + feedbackResponse?.responseMessage)
                // The server message is toasted on every response. Only "SUCCESS" hands the
                // details back and closes the screen; any other result leaves the form open for
                // another try.
                if (feedbackResponse?.responseClass == "SUCCESS") {
                    val intent = Intent()
                    intent.putExtra("Data", feedbackResponse?.feedbackDetails)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                toast("" + throwable?.localizedMessage)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow closes the screen, and the call still falls through to the
            // superclass result.
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
