/*
 * Runs a form for adding an emergency contact. onCreate checks connectivity, binds two spinners to
 * mutable lists and calls fetchPreDetails, which fills those lists from the server. The spinner
 * listeners turn the current selection into cityId and categoryId. Submit calls validateDetails,
 * which checks the selections and fields in a fixed order and then posts a Contacts model. The
 * lists are owned by this activity and shared by reference with the adapters, so they are changed
 * in place and then followed by notifyDataSetChanged.
 */
package com.zaltano.hellosmart.ui.contacts

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Categories
import com.zaltano.hellosmart.data.model.Cities
import com.zaltano.hellosmart.data.model.Contacts
import com.zaltano.hellosmart.data.model.EmergencyContactsResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.Utils
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.isValidLandline
import com.zaltano.hellosmart.utils.isValidPhone
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.activity_add_contact.*

class AddContactActivity : AppCompatActivity() {
    // Supplies the user id and access token; both requests read them again when they are built.
    private lateinit var mPreference: SharedPreferences
    // Backing list for categoriesAdapter; it is only ever cleared and refilled, never replaced, so
    // the adapter keeps pointing at it.
    private val mCategoryList = ArrayList<Categories>()
    private val mCitiesList = ArrayList<Cities>()
    // Assigned only after the connectivity check passes, so nothing that touches the adapters may
    // run before that point.
    private lateinit var citiesAdapter: ArrayAdapter<Cities>
    private lateinit var categoriesAdapter: ArrayAdapter<Categories>
    // Start empty, so Submit reports the missing category or city until the form data has loaded.
    private var cityId: String = ""
    private var categoryId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Add Emergency Contact"

        // Each name field is attached to both name layouts, because the either-or name error below
        // is set on layoutOrgName alone and applies to both fields.
        edtOrganizationName.errorHandler(layoutOrgName)
        edtFullName.errorHandler(layoutOrgName)
        edtOrganizationName.errorHandler(layoutFullName)
        edtFullName.errorHandler(layoutFullName)
        edtLandlineNumber.errorHandler(layoutLandline)
        edtAlternateLandline.errorHandler(layoutAlternateLandline)
        edtMobileNumber.errorHandler(layoutMobileNumber)
        edtAlternateNumber.errorHandler(layoutAlternateNumber)
        edtAddress.errorHandler(layoutAddress)
        edtOtherInfo.errorHandler(layoutOtherInfo)

        mPreference = PreferenceHelper.customPrefs(this)
        // When offline, onCreate returns here before the adapters, the Submit listener and the
        // fetch are set up, so the form stays inert behind the dialog.
        if (Utils.getConnectivityStatus(this) == Const.NETWORK_STATUS_NOT_CONNECTED) {
            Utils.noInternetDialog(this)
            return
        }
        citiesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mCitiesList)
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        citySpinner.adapter = citiesAdapter

        categoriesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mCategoryList)
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        categorySpinner.adapter = categoriesAdapter

        btnSubmit.setOnClickListener { validateDetails() }
        // The spinners are still empty at this point, and the request is asynchronous, so the
        // listeners set below are attached before any data arrives.
        fetchPreDetails()

        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelCity.gone()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder, so choosing it again clears the id. For example,
                // picking a city and then "-SELECT-" sets cityId back to "", and Submit will
                // complain.
                if (position == 0)
                    cityId = ""
                else {
                    txtSpinnerErrorLabelCity.gone()
                    // The id is read from the adapter at the chosen position, which lines up with
                    // mCitiesList because position 0 is the placeholder that fetchPreDetails
                    // prepends.
                    cityId = citiesAdapter.getItem(position)!!.cityId
                }
            }

        }
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelCategory.gone()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0)
                    categoryId = ""
                else {
                    txtSpinnerErrorLabelCategory.gone()
                    categoryId = categoriesAdapter.getItem(position)!!.categoryId
                }
            }

        }
    }

    // Loads the categories and cities for the form, with a progress loader shown until either
    // callback dismisses it.
    private fun fetchPreDetails() {
        val loader = getProgessLoader()
        loader.show()
        val baseModel = BaseParam(
            mPreference.getString(Key.USERID, null).toString(),
            mPreference.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN).toString()
        )
        RemoteDataSource.getPreAddEmergencyContactForm(baseModel, object : Callbacks.ContactsCallback {
            override fun onFailure(throwable: Throwable?) {
                toast("${throwable?.localizedMessage}")
                loader.dismiss()
            }

            override fun onSuccess(response: EmergencyContactsResponse?) {
                loader.dismiss()
                // Only a "SUCCESS" response touches the lists; any other response leaves the
                // spinners empty and shows the server message.
                if (response?.responseClass == "SUCCESS") {
                    // Cities are refreshed only inside this check, so an empty category list
                    // leaves the city spinner unfilled even when cities were returned.
                    if (response.categories.isNotEmpty()) {
                        // Position 0 of each spinner is a "-SELECT-" placeholder that means "nothing chosen"
                        mCategoryList.clear()
                        val dummyModel = Categories("0", "-SELECT-", "", "", "")
                        mCategoryList.add(dummyModel)
                        mCategoryList.addAll(response.categories)

                        mCitiesList.clear()
                        val dCityModel = Cities("0", "-SELECT-", null)
                        mCitiesList.add(dCityModel)
                        mCitiesList.addAll(response.cities)

                        // Required because the adapters wrap these same lists; without it the
                        // spinners would not redraw the new items.
                        citiesAdapter.notifyDataSetChanged()
                        categoriesAdapter.notifyDataSetChanged()
                    } else {
                        toast(response.responseMessage)
                    }
                } else
                    toast("${response?.responseMessage}")
            }
        })
    }

    // The toolbar's up arrow acts as the back button; every other item is passed to the
    // superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    // Checks run in order (category, city, name, phone, address) and return at the first failure,
    // so at most one new error is shown per tap.
    private fun validateDetails() {
        val orgName = edtOrganizationName.text.toString().trim()
        val fullName = edtFullName.text.toString().trim()
        val landline = edtLandlineNumber.text.toString().trim()
        val alterNateLandline = edtAlternateLandline.text.toString().trim()
        val mobileNumber = edtMobileNumber.text.toString().trim()
        val alternateNumber = edtAlternateNumber.text.toString().trim()
        val address = edtAddress.text.toString().trim()
        val otherInfo = edtOtherInfo.text.toString().trim()

        // isBlank catches both the initial "" and the "" set when the placeholder is chosen.
        if (categoryId.isBlank()) {
            txtSpinnerErrorLabelCategory.text = "Please select category."
            txtSpinnerErrorLabelCategory.visible()
            return
        }

        if (cityId.isBlank()) {
            txtSpinnerErrorLabelCity.text = "Please select city."
            txtSpinnerErrorLabelCity.visible()
            return
        }

        // Either name is enough. For example, an empty organization with fullName "Ravi" passes
        // this check.
        if (orgName.isEmpty() && fullName.isEmpty()) {
            layoutOrgName.error = "Please enter organization or contact person name."
            edtOrganizationName.requestFocus()
            return
        }
        // Passes if any one of the four numbers is valid. For example, only a valid alternate
        // mobile number with the other three blank still passes.
        if (!(landline.isValidLandline() || alterNateLandline.isValidLandline() || mobileNumber.isValidPhone() || alternateNumber.isValidPhone())) {
            layoutLandline.error = "Please enter landline or mobile number."
            edtLandlineNumber.requestFocus()
            return
        } else {
            // Clears all four phone errors together, since the single "enter a number" error
            // covers the whole group.
            layoutLandline.error = ""
            layoutAlternateLandline.error = ""
            layoutMobileNumber.error = ""
            layoutAlternateNumber.error = ""
        }

        if (address.isEmpty()) {
            layoutAddress.error = "Please enter your address."
            edtAddress.requestFocus()
            return
        }

        // Credentials are read again from preferences at submit time, and the arguments are
        // positional, so their order must match the Contacts constructor.
        val model = Contacts(
            mPreference.getString(Key.USERID, null).toString(),
            mPreference.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN).toString(),
            "",
            cityId,
            categoryId,
            orgName,
            address,
            otherInfo,
            landline,
            alterNateLandline,
            mobileNumber,
            alternateNumber,
            fullName
        )
        val loader = getProgessLoader()
        loader.show()
        // The server message is shown whatever the outcome, but the screen closes only on
        // "SUCCESS", which lets the user correct the form and submit again.
        RemoteDataSource.addEmergencyContactForm(model, object : Callbacks.ContactsCallback {
            override fun onFailure(throwable: Throwable?) {
                toast("${throwable?.localizedMessage}")
                loader.dismiss()
            }

            override fun onSuccess(response: EmergencyContactsResponse?) {
                loader.dismiss()
                toast("${response?.responseMessage}")
                if (response?.responseClass == "SUCCESS")
                    finish()
            }
        })

    }
}
