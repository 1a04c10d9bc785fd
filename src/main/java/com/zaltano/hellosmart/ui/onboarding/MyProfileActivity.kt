/*
 * Shows the signed-in user's profile for editing, then either saves it or moves a service provider
 * on to service selection. onCreate wires the two spinners to adapters over the mutable cityList
 * and areaList, so the dropdowns change by refilling those lists and calling notifyDataSetChanged,
 * and the selection listeners copy the chosen ids into fields. onResume fetches the profile with
 * the stored user id and token, fills the form and restores the saved city and area. The update
 * button runs validateUserDetails, which builds a new User and then calls updateUserProfile or
 * opens OfferedServicesFragment.
 */
package com.zaltano.hellosmart.ui.onboarding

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
import com.zaltano.hellosmart.data.model.Cities
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.User
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.serviceprovider.OfferedServicesFragment
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.invisible
import com.zaltano.hellosmart.utils.isValidEmail
import com.zaltano.hellosmart.utils.isValidPhone
import com.zaltano.hellosmart.utils.set
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.activity_my_profile.*

class MyProfileActivity : AppCompatActivity() {
    // Once cities load, index 0 of this adapter is always the "-SELECT-" placeholder and real
    // cities start at 1.
    private lateinit var citiesAdapter: ArrayAdapter<Cities>
    private lateinit var areasAdapter: ArrayAdapter<Cities.Areas>
    // Assigned only when the profile fetch succeeds; validateUserDetails copies the service city,
    // area and pincode from its previous value, so that fetch must finish before the update button
    // is used.
    lateinit var user: User
    private lateinit var preference: SharedPreferences
    // ArrayAdapter keeps a reference to the list it was given, so clearing and refilling this list
    // and then notifying the adapter is how the city dropdown changes.
    var cityList = ArrayList<Cities>()
    var areaList = ArrayList<Cities.Areas>()
    // A blank id means no real area is chosen; validation requires both the area id and the area
    // name to be non-blank.
    private var areaId: String = ""
    private var areaName: String = ""
    private var cityId: String = ""
    private var cityName: String = ""
    // Read once in onCreate; it decides the button label, whether location fields lock, and which
    // path runs after validation succeeds.
    private var roleId = ""
    private var isMobileVerified = "0"
    // Taken from the profile response and passed unchanged to OfferedServicesFragment under the
    // key "serviceIds".
    private var serviceIds: String? = "0"
    // True only when the response's isServiceAddressEditable is exactly true; null counts as
    // false.
    private var _isServiceAddressEditable = false
    // Set while the saved area is restored, so the city listener keeps the area selection
    private var setSelectedArea = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "My Profile"
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        preference = PreferenceHelper.customPrefs(this@MyProfileActivity)
        // The default is the string template of null, so a missing key yields the text "null"
        // rather than a null reference.
        roleId = preference.getString(Key.ROLEID, "${null}")!!
        isMobileVerified = preference.getString(Key.IS_MOBILE_VERIFIED, "${null}")!!
        // Both adapters render each entry through its toString().
        citiesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cityList)
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        citySpinner.adapter = citiesAdapter
        areasAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, areaList)
        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        areaSpinner.adapter = areasAdapter
        // A provider's update goes on to service selection instead of saving straight away, hence
        // the different button label.
        if (roleId == Const.ROLE_ID_SERVICE_PROVIDER) {
            btnProfileUpdate.text = "Select Services"
            pkgLayout.visible()
        } else {
            pkgLayout.gone()
        }
        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelCity.invisible()
            }

            // Picking the placeholder blanks cityId and resets the area spinner to its own
            // placeholder, which in turn makes the area listener blank areaId.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    txtSpinnerErrorLabelCity.text = "Please select city."
                    txtSpinnerErrorLabelCity.visible()
                    cityId = ""
                    areaSpinner.setSelection(0)
                } else {
                    txtSpinnerErrorLabelCity.invisible()
                    // cityId and cityName are only assigned for a real city, so they stay blank
                    // until one is picked, and the placeholder blanks the id again.
                    cityId = citiesAdapter.getItem(position)!!.cityId
                    cityName = citiesAdapter.getItem(position)!!.cityName
                    // The restore flag is cleared right after this check, so only the first city
                    // callback after a restore skips the area reset.
                    if (!setSelectedArea) areaSpinner.setSelection(0)
                    setSelectedArea = false
                    // The area list is rebuilt from the chosen city and the pincode is cleared
                    // because it belonged to the previous area; a city with 3 areas yields 4
                    // entries, the placeholder at 0.
                    areaList.clear()
                    edtPinCode.setText("")
                    val areas = citiesAdapter.getItem(position)!!.areas
                    if (areas != null && areas.isNotEmpty()) {
                        areaList.addAll(areas)
                    }
                    areaList.add(0, Cities.Areas("0", "-SELECT-", "", ""))
                    areasAdapter.notifyDataSetChanged()
                }
            }
        }
        areaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelArea.invisible()
            }

            // Choosing a real area fills the pincode from that area. Choosing the placeholder
            // blanks only areaId, which is still enough to fail the area check during validation.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    txtSpinnerErrorLabelArea.text = "Please select area name."
                    txtSpinnerErrorLabelArea.visible()
                    areaId = ""
                } else {
                    txtSpinnerErrorLabelArea.invisible()
                    edtPinCode.setText(areasAdapter.getItem(position)!!.pincode)
                    areaName = areasAdapter.getItem(position)!!.areaName
                    areaId = areasAdapter.getItem(position)!!.areaId
                }
            }
        }

        edtMyProfileFullName.errorHandler(layoutFullName)
        edtProfileEmail.errorHandler(layoutEmail)
        // Email and mobile are made read-only: no key listener, no focus, no background and gray
        // text.
        edtProfileEmail.keyListener = null
        edtProfileEmail.isFocusable = false
        edtProfileEmail.isFocusableInTouchMode = false
        edtProfileEmail.background = null
        edtProfileEmail.setTextColor(edtProfileEmail.resources.getColor(R.color.gray_dark))
        edtMobileNumber.errorHandler(layoutMobileNumber)
        edtMobileNumber.keyListener = null
        edtMobileNumber.isFocusable = false
        edtMobileNumber.isFocusableInTouchMode = false
        edtMobileNumber.background = null
        edtMobileNumber.setTextColor(edtMobileNumber.resources.getColor(R.color.gray_dark))
        edtAlternateNumber.errorHandler(layoutAlternateNumber)
        edtProfileAddress.errorHandler(layoutAddress)
        edtPinCode.errorHandler(layoutPincode)
        edtMyProfilefirmName.errorHandler(layoutfirmName)
        // VerifyMobileActivity is opened only when the number passes isValidPhone, and the number
        // travels under the extra "MobileNumber".
        btnVerifyMobile.setOnClickListener {
            val mobile = edtMobileNumber.text.toString().trim()
            if (mobile.isNotEmpty() && mobile.isValidPhone()) {
                val intent = Intent()
                intent.putExtra("MobileNumber", mobile)
                callTo(VerifyMobileActivity::class.java, intent)
            } else {
                layoutMobileNumber.error = "Enter valid mobile number."
                edtMobileNumber.requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so each pass replaces the previous listener with an identical one.
        btnProfileUpdate.setOnClickListener {
            validateUserDetails()
        }
        // Shown before the request and dismissed in both callbacks.
        val loader = getProgessLoader("Please wait..")
        loader.show()

        val pref = PreferenceHelper.customPrefs(this)
        val userId = pref.getString(Key.USERID, "${null}")!!
        // Falls back to Key.DEFAULT_ACCESS_TOKEN when no token is stored.
        val token = pref.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN)!!
        val baseParam = BaseParam(userId, token)
        RemoteDataSource.getProfileDetails(baseParam, object : Callbacks.LoginCallback {
            override fun onSuccess(loginResponse: LoginResponse?) {
                loader.dismiss()
                // Any response class other than "SUCCESS" dismisses the loader and leaves the form
                // as it was, without showing a message.
                if (loginResponse?.responseClass == "SUCCESS") {
                    user = loginResponse?.userDetails!!
                    txtUIN.text = user.userNumber


                    edtMyProfileFullName.setText(user.fullname)
                    if (!user.firmName.isNullOrBlank()) {
                        layoutFirm.visible()
                        edtMyProfilefirmName.setText(user.firmName)
                    } else {
                        layoutFirm.gone()
                    }
                    edtMyProfileFullName.setText(user.fullname)
                    edtProfileEmail.setText(user.email)
                    edtMobileNumber.setText(user.mobile)
                    // Only the value "0" counts as unverified; any other value, null included,
                    // gets the "Change" label and the verified hint.
                    if (user.isMobileNumberVerified == "0") {
                        btnVerifyMobile.text = "Verify"
                        layoutMobileNumber.error = "Mobile number is not verified."
                    } else {
                        btnVerifyMobile.text = "Change"
                        layoutMobileNumber.helperText = "Mobile number is verified."
                    }

                    // Package details show only when packageId is non-blank and showPackageDetails
                    // is exactly true; otherwise the block hides, even for a service provider.
                    if (!user.packageId.isNullOrBlank() && user.showPackageDetails == true) {
                        txtPackageName.text = user.packageName
                        txtPackageStartDate.text = user.packageActivationDate
                        txtPackageEndDate.text = user.packageExpiryDate
                    } else {
                        pkgLayout.gone()
                    }
                    _isServiceAddressEditable = user.isServiceAddressEditable == true
                    edtAlternateNumber.setText(user.alternateMobile)
                    edtProfileAddress.setText(user.address)
                    edtLandmark.setText(user.landmark)
                    // Writes the verification flags back to preferences so they match the latest
                    // server values.
                    preference.set(Key.IS_PROFILE_VERIFIED, user.isProfileVerified)
                    preference.set(Key.IS_MOBILE_VERIFIED, user.isMobileNumberVerified)
                    // Location fields are locked for a verified employee (role "4"), or for a
                    // service provider (role "5") when address editing is not true. They are never
                    // re-enabled here.
                    val isEmployeeVerifiedAndNotEditable = (roleId == Const.ROLE_ID_EMPLOYEE && user.isProfileVerified == "1")
                    val isProviderNotEditable = (roleId == Const.ROLE_ID_SERVICE_PROVIDER && user.isAddressEditable != true)
                    if (isEmployeeVerifiedAndNotEditable || isProviderNotEditable) {
                        citySpinner.isEnabled = false
                        areaSpinner.isEnabled = false
                        edtPinCode.isEnabled = false
                    }
                    serviceIds = user.serviceIds

                    // A stored pincode is kept only if it has exactly 6 characters, so "12345"
                    // shows as blank; restoring the area later may overwrite it with that area's
                    // pincode.
                    edtPinCode.setText(if (!user.pincode.isNullOrBlank() && user.pincode?.length == 6) user.pincode else "")
                    val cities = loginResponse.cities
                    if (cities != null && cities.isNotEmpty()) {
                        cityList.clear()
                        cityList.addAll(cities)
                        // The placeholder is inserted after addAll, shifting every real city up by
                        // one. When the response has no cities, both lists keep their previous
                        // contents.
                        cityList.add(0, Cities("0", "-SELECT-", null))
                        citiesAdapter.notifyDataSetChanged()
                        cityList.forEach { city ->
                            if (city.cityId == user.cityId) {
                                // The area list is filled and the saved area selected right here,
                                // before the city listener does its own rebuild; setSelectedArea
                                // tells that listener not to reset the area.
                                citySpinner.setSelection(cityList.indexOf(city), true)

                                val cityAreas = city.areas
                                if (cityAreas != null && cityAreas.isNotEmpty()) {
                                    areaList.clear()
                                    areaList.addAll(cityAreas)
                                    areaList.add(0, Cities.Areas("0", "-SELECT-", "", ""))
                                    areasAdapter.notifyDataSetChanged()
                                    // Matches by areaId; if the saved id matches no area, the flag
                                    // stays false and the area spinner stays on the placeholder.
                                    areaList.forEach { area ->
                                        if (area.areaId == user.areaId) {
                                            setSelectedArea = true
                                            areaSpinner.setSelection(areaList.indexOf(area), true)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The message is built by a string template, so a null throwable shows the text
            // "null".
            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                toast("${throwable?.localizedMessage}")
            }
        })

    }

    // The toolbar's home arrow behaves exactly like the back button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    // Checks run in a fixed order and stop at the first failure, which sets an error and usually
    // focuses its field; the city and area failures only show their labels. Email and mobile are
    // read-only, so their checks test the values the server returned.
    private fun validateUserDetails() {

        val fullName = edtMyProfileFullName.text.toString().trim()
        val email = edtProfileEmail.text.toString().trim()
        val mobile = edtMobileNumber.text.toString().trim()
        val alternateMobile = edtAlternateNumber.text.toString().trim()
        val address = edtProfileAddress.text.toString().trim()
        val firmName = edtMyProfilefirmName.text.toString().trim()
        val landmark = edtLandmark.text.toString().trim()
        val pincode = edtPinCode.text.toString().trim()
        if (fullName.isEmpty()) {
            layoutFullName.error = "Please enter your full name."
            edtMyProfileFullName.requestFocus()
        } else if (layoutFirm.visibility == View.VISIBLE && firmName.isBlank()) {
            layoutfirmName.error = "Please enter your firm name."
            edtMyProfilefirmName.requestFocus()
        } else if (email.isEmpty() || !email.isValidEmail()) {
            layoutEmail.error = "Please enter valid email address."
            edtProfileEmail.requestFocus()
        } else if (mobile.isEmpty() || !mobile.isValidPhone()) {
            layoutMobileNumber.error = "Please enter valid mobile number."
            edtMobileNumber.requestFocus()
        } else if (alternateMobile.isNotEmpty() && !alternateMobile.isValidPhone()) {
            layoutAlternateNumber.error = "Please enter valid mobile number."
            edtAlternateNumber.requestFocus()
        } else if (address.isEmpty()) {
            layoutAddress.error = "Please enter your address."
            edtProfileAddress.requestFocus()
        } else if (cityId.isBlank() || cityName.isBlank()) {
            txtSpinnerErrorLabelCity.error = "Please enter your city name."
            txtSpinnerErrorLabelCity.visible()
        } else if (areaId.isBlank() || areaName.isBlank()) {
            txtSpinnerErrorLabelArea.error = "Please enter your area name."
            txtSpinnerErrorLabelArea.visible()
        } else if (landmark.isEmpty()) {
            layoutLandmark.error = "Please enter your landmark."
            edtLandmark.requestFocus()
        } else if (pincode.isEmpty() || pincode.length != 6) {
            layoutPincode.error = "Please enter valid pincode."
            edtPinCode.requestFocus()
        } else {
            // Both values default to the text "null" when missing from preferences.
            val token = preference.getString(Key.USER_ACCESS_TOKEN, "${null}")!!
            val userId = preference.getString(Key.USERID, "${null}")!!

            // Replaces the fetched user with one built from the form; the service city, area and
            // pincode are carried over from the previous user, and the null arguments are
            // constructor slots this form leaves empty.
            user = User(userId, null, fullName, null, null, mobile, email, null, token, null, null, null
                    , alternateMobile, address, cityId, cityName, areaName, areaId, null, landmark
                    , pincode, null, null, null, user.serviceCityId, null, user.serviceAreaId
                    , null, user.servicePincode)
            // Providers are not saved here: the fragment receives the service ids and the editable
            // flag, replaces the container and hides the form. commitAllowingStateLoss lets the
            // commit proceed even after the activity state has been saved.
            if (roleId == Const.ROLE_ID_SERVICE_PROVIDER) {
                val fragment = OfferedServicesFragment()
                val bundle = Bundle()
                bundle.putString("serviceIds", serviceIds)
                bundle.putBoolean("_isServiceAddressEditable", _isServiceAddressEditable == true)
                fragment.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.container_layout, fragment).commitAllowingStateLoss()
                myProfileLayout.gone()
            } else {
                updateUserProfile()
            }
        }
    }

    // Sends the current user built by validateUserDetails. The server message is toasted for every
    // response, and only a "SUCCESS" response marks the profile complete as "1", opens the
    // dashboard and finishes this screen; no loader is shown while waiting.
    fun updateUserProfile() {
        RemoteDataSource.updateProfile(user, object : Callbacks.LoginCallback {
            override fun onSuccess(loginResponse: LoginResponse?) {
                toast("${loginResponse?.responseMessage}")
                if (loginResponse?.responseClass == "SUCCESS") {
                    preference.set(Key.IS_PROFILE_COMPLETE, "1")
                    callTo(DashboardActivity::class.java)
                    finish()
                }
            }

            // A failed request only shows a toast; the user stays on the form and can press update
            // again.
            override fun onFailure(throwable: Throwable?) {
                toast("${throwable?.localizedMessage}")
            }

        })
    }


}
