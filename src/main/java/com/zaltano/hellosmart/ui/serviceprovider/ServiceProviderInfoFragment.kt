/*
 * Loads the city list, each city carrying its own areas, with one server request when the view is
 * made, and chains two spinners so that picking a city rebuilds the area choices and picking an
 * area fills the pincode. The chosen ids and names live in fields read by validateUserDetails,
 * which the Next button runs before moving the pager to page 1. Both spinners hold a -SELECT-
 * placeholder at position 0, and selecting it shows an error label instead of storing a value.
 */
package com.zaltano.hellosmart.ui.serviceprovider

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Cities
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.isValidEmail
import com.zaltano.hellosmart.utils.isValidPhone
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.fragment_service_provider_info.*
import kotlinx.android.synthetic.main.fragment_service_provider_info.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * First wizard page. It validates the provider's name, firm, contact details and address, then
 * stores them trimmed in the activity's shared data and advances the pager.
 */
class ServiceProviderInfoFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var preference: SharedPreferences? = null

    /**
     * cityList and areaList are shared with their adapters, so they are changed in place and then
     * notified.
     */
    private var cityList = java.util.ArrayList<Cities>()
    private lateinit var citiesAdapter: ArrayAdapter<Cities>

    private var areaList = java.util.ArrayList<Cities.Areas>()
    private lateinit var areasAdapter: ArrayAdapter<Cities.Areas>
    private var areaId: String = ""
    private var areaName = ""
    private var cityId = ""
    private var cityName = ""
    private var roleId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preference = PreferenceHelper.customPrefs(context!!)

    }

    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_service_provider_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Next moves to the offered-services page only after every field passes; on a failure the
        // page stays, with an error shown.
        btnNext.setOnClickListener {
            if (validateUserDetails()) {
                (activity as AddServiceProviderActivity).pager.setCurrentItem(1, true)
            }
        }

        // Adapters are attached before the request starts so its reply only has to refresh them.
        citiesAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, cityList)
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.citySpinner.adapter = citiesAdapter

        areasAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, areaList)
        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.areaSpinner.adapter = areasAdapter


        // The loader is shown before the request and dismissed in both callbacks.
        val progressDialog = activity?.getProgessLoader("Please wait..")
        progressDialog?.show()

        val preferences = PreferenceHelper.customPrefs(context!!)
        // The user id falls back to the text "null", while the token falls back to
        // Key.DEFAULT_ACCESS_TOKEN.
        val userId = preferences.getString(Key.USERID, "" + null) as String
        val userAccessToken = preferences
            .getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN) as String
        val baseParam = BaseParam(
            userId,
            userAccessToken
        )

        RemoteDataSource.getAllServices(baseParam, object : Callbacks.ServicesCallback {
            override fun onSuccess(servicesResponse: ServicesResponse?) {
                progressDialog?.dismiss()
                // The list changes only on an exact "SUCCESS" with a non-empty city list; the
                // placeholder city at index 0 has no areas.
                if (servicesResponse?.responseClass.equals("SUCCESS")
                    && servicesResponse?.cities != null
                    && !servicesResponse?.cities.isNullOrEmpty()) {
                    cityList.clear()
                    cityList.addAll(servicesResponse?.cities!!)
                    cityList.add(
                        0,
                        Cities(
                            "0",
                            "-SELECT-",
                            areas = null
                        )
                    )
                    citiesAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(throwable: Throwable?) {
                progressDialog?.dismiss()
            }
        })

        view.edtAlternateNumber.errorHandler(view.layoutAlternateNumber)
        view.edtMyProfileFirmName.errorHandler(view.layoutFirmName)
        view.edtProfileAddress.errorHandler(view.layoutAddress)
        view.edtPinCode.errorHandler(view.layoutPincode)

        view.edtMyProfileFullName.errorHandler(view.layoutFullName)
        view.edtProfileEmail.errorHandler(view.layoutEmail)
        view.edtMobileNumber.errorHandler(view.layoutMobileNumber)

        view.citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    txtSpinnerErrorLabelCity.gone()
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    selectedView: View?,
                    pos: Int,
                    id: Long
                ) {
                    // The placeholder shows the city error and moves the area spinner back to its
                    // own placeholder.
                    if (pos == 0) {
                        txtSpinnerErrorLabelCity.text = "Please select city."
                        txtSpinnerErrorLabelCity.visible()
                        areaSpinner.setSelection(0)
                    } else {
                        txtSpinnerErrorLabelCity.gone()
                        // A real city stores its id and name, empties the pincode and rebuilds
                        // areaList from that city's areas with a placeholder at index 0; a city
                        // with null or no areas offers only the placeholder.
                        cityId = citiesAdapter.getItem(pos).cityId
                        cityName = citiesAdapter.getItem(pos).cityName
                        areaSpinner.setSelection(0)
                        areaList.clear()
                        edtPinCode.setText("")
                        val areas = citiesAdapter.getItem(pos).areas
                        if (areas != null && areas.isNotEmpty()) {
                            areaList.addAll(areas)
                        }
                        areaList.add(
                            0,
                            Cities.Areas(
                                areaId = "0",
                                areaName = "-SELECT-",
                                pincode = "",
                                areaCode = ""
                            )
                        )
                        areasAdapter.notifyDataSetChanged()
                    }
                }
            }


        view.areaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelArea.gone()

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedView: View?,
                pos: Int,
                id: Long
            ) {
                // The area placeholder only shows the error label; a real area supplies the
                // pincode, name and id, so the pincode field follows the area.
                if (pos == 0) {
                    txtSpinnerErrorLabelArea.text = "Please select area name."
                    txtSpinnerErrorLabelArea.visible()
                } else {
                    txtSpinnerErrorLabelArea.gone()
                    edtPinCode.setText(areasAdapter.getItem(pos).pincode)
                    areaName = areasAdapter.getItem(pos).areaName
                    areaId = areasAdapter.getItem(pos).areaId
                }
            }
        }
    }

    /**
     * Stops at the first failing check in form order, so one tap raises one error; for example an
     * empty firm name together with a bad email reports only the firm name.
     */
    private fun validateUserDetails(): Boolean {
        val fullName = edtMyProfileFullName.text.toString().trim()
        val firmName = edtMyProfileFirmName.text.toString().trim()
        val email = edtProfileEmail.text.toString().trim()
        val mobile = edtMobileNumber.text.toString().trim()
        val alternateMobile = edtAlternateNumber.text.toString().trim()
        val address = edtProfileAddress.text.toString().trim()
        val landmark = edtLandmark.text.toString().trim()
        val pincode = edtPinCode.text.toString().trim()

        // Full name, firm name and address must be non-empty after trimming, and email and mobile
        // must also pass isValidEmail and isValidPhone.
        if (fullName.isEmpty()) {
            layoutFullName.error = "Please enter service provider's full name."
            edtMyProfileFullName.requestFocus()
            return false
        } else if (firmName.isEmpty()) {
            layoutFirmName.error = "Please enter service provider's firm name."
            edtMyProfileFirmName.requestFocus()
            return false
        } else if (email.isEmpty() || !email.isValidEmail()) {
            layoutEmail.error = "Please enter valid email address."
            edtProfileEmail.requestFocus()
            return false
        } else if (mobile.isEmpty() || !mobile.isValidPhone()) {
            layoutMobileNumber.error = "Please enter valid mobile number."
            edtMobileNumber.requestFocus()
            return false
        } else if (alternateMobile.isNotEmpty() && !alternateMobile.isValidPhone()) {
            layoutAlternateNumber.error = "Please enter valid mobile number."
            edtAlternateNumber.requestFocus()
            return false
        } else if (address.isEmpty()) {
            layoutAddress.error = "Please enter service provider's address."
            edtProfileAddress.requestFocus()
            return false
        } else if (cityId.isBlank() || cityName.isBlank()) {
            txtSpinnerErrorLabelCity.error = "Please enter your city name."
            txtSpinnerErrorLabelCity.visible()
            return false
        } else if (areaId.isBlank() || areaName.isBlank()) {
            txtSpinnerErrorLabelArea.error = "Please enter your area name."
            txtSpinnerErrorLabelArea.visible()
            return false
        } else if (pincode.isEmpty() || pincode.length != 6) {
            layoutPincode.error = "Please enter valid pincode."
            edtPinCode.requestFocus()
            return false
        }

        // Landmark is copied without any check, so it may be empty.
        val activity = (activity as AddServiceProviderActivity)
        activity.serviceProviderData.fullName = fullName
        activity.serviceProviderData.firmName = firmName
        activity.serviceProviderData.email = email
        activity.serviceProviderData.mobile = mobile
        activity.serviceProviderData.alternateMobile = alternateMobile
        activity.serviceProviderData.address = address
        // This page's city and area go to cityId and areaId, separate from the service city and
        // area fields that the offered-services page sets.
        activity.serviceProviderData.areaName = areaName
        activity.serviceProviderData.cityName = cityName
        activity.serviceProviderData.cityId = cityId
        activity.serviceProviderData.areaId = areaId
        activity.serviceProviderData.landmark = landmark
        activity.serviceProviderData.pincode = pincode

        return true
    }

}
