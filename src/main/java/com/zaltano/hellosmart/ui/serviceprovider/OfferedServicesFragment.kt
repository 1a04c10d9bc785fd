/*
 * Fills a city spinner and an area spinner from one server call, then loads the services for the
 * picked area into a checkbox list whose ticks are kept in selectedServices as id strings. City,
 * area and pincode stay in fields until the Next or Update button validates them and copies them,
 * with the joined ids, into the host activity. Arguments may supply a comma-separated list of
 * preselected ids and lock the address fields, and a verified profile locks the checkboxes. The
 * spinner listeners and the two network callbacks share the city, area and setSelectedArea fields,
 * so the order of their calls matters.
 */
package com.zaltano.hellosmart.ui.serviceprovider

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Cities
import com.zaltano.hellosmart.data.model.ServicesParam
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.model.User
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.onboarding.MyProfileActivity
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import kotlinx.android.synthetic.main.fragment_offered_services.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Second wizard page: the services offered in a city and area, written into the shared
 * serviceProviderData. Inside MyProfileActivity it updates the provider's own services instead.
 */
class OfferedServicesFragment : Fragment() {
    /**
     * Comma-separated ids from the "serviceIds" argument; for example "3, 7" becomes "3" and "7"
     * in selectedServices after split and trim.
     */
    private var serviceIds: String? = null
    private lateinit var offerdServicesAdapter: OfferedServicesAdapter
    private lateinit var preference: SharedPreferences
    private lateinit var areasAdapter: ArrayAdapter<Cities.Areas>
    private lateinit var citiesAdapter: ArrayAdapter<Cities>
    /**
     * Ids of the ticked services; the adapter's check listener adds and removes entries, and both
     * buttons require it to be non-empty.
     */
    val selectedServices = ArrayList<String>()
    private var isServiceAddressEditable = true
    /**
     * Raised just before loadCities selects the saved area, so when the city listener fires for
     * the preselected city it does not move the area spinner back to the placeholder; the listener
     * clears the flag every time.
     */
    private var setSelectedArea = false

    private var offeredServiceList: ArrayList<ServicesResponse.Services> = ArrayList()

    var cityList: ArrayList<Cities> = ArrayList()
    var areaList: ArrayList<Cities.Areas> = ArrayList()

    private var cityId = ""
    private var cityName = ""
    private var areaName = ""
    private var areaId = ""

    /**
     * "1" disables every checkbox the adapter inflates; it stays "0" outside MyProfileActivity and
     * is forced to "0" when no service ids were passed.
     */
    private var profileVerified = "0"
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            serviceIds = it.getString("serviceIds")
            // Address fields stay editable unless the caller passes false under
            // "_isServiceAddressEditable".
            isServiceAddressEditable = it.getBoolean("_isServiceAddressEditable",true)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_offered_services, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preference = PreferenceHelper.customPrefs(context!!)
        offerdServicesAdapter = OfferedServicesAdapter(view.context, offeredServiceList)
        getView().offeredServicesList.adapter = offerdServicesAdapter

        citiesAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, cityList)
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        getView().citySpinner.adapter = citiesAdapter

        areasAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, areaList)
        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        getView().areaSpinner.adapter = areasAdapter

        // Inside MyProfileActivity the wizard buttons give way to Update, and the saved
        // verification flag and user are read so loadCities can preselect the user's city and
        // area.
        if(this.activity is MyProfileActivity){
            getView().btnServicesPrev.gone()
            getView().btnServicesNext.gone()
            getView().btnUpdate.visible()
            // The stored flag defaults to the text "null", which counts as unverified because only
            // "1" disables the checkboxes.
            profileVerified = preference.getString(Key.IS_PROFILE_VERIFIED,"null") as String
            user = (activity as MyProfileActivity).user
        }


        // With no preselected ids the checkboxes stay enabled even for a verified profile, since
        // profileVerified is reset here after being read above.
        if (serviceIds.isNullOrBlank()){
            profileVerified = "0"
        }else{
            selectedServices.clear()
            val ids = serviceIds!!.split(",")
            for (id in ids) {
                selectedServices.add(id.trim())
            }
        }

        if(!isServiceAddressEditable){
            getView().citySpinner.isEnabled =  false
            getView().areaSpinner.isEnabled =  false
            getView().edtPinCode.isEnabled =  false
        }


        getView().btnServicesNext.setOnClickListener {
            // Next needs at least one ticked service and a chosen city and area, then copies them
            // with the trimmed pincode into serviceProviderData and moves to the payment page.
            if(selectedServices.isNotEmpty()){
                if(validateCityData()){
                    val activity = activity as AddServiceProviderActivity
                    // joinToString puts ", " between ids, so ["2","5"] is stored as "2, 5"; the
                    // split on "," and trim in onViewCreated read that form back.
                    activity.serviceProviderData.serviceIds = selectedServices.joinToString()
                    activity.serviceProviderData.serviceAreaId = areaId
                    activity.serviceProviderData.serviceAreaName = areaName
                    activity.serviceProviderData.serviceCityId = cityId
                    activity.serviceProviderData.serviceCityName = cityName
                    activity.serviceProviderData.servicePincode = getView().edtPinCode.text.toString().trim()
                    activity.pager.setCurrentItem(2,true)
                }
            }else{
                activity?.toast("Please select at least one service")
            }
        }

        // Update runs the same checks but writes into the profile's user object and lets
        // MyProfileActivity send it.
        getView().btnUpdate.setOnClickListener {
            if(selectedServices.isNotEmpty()){
                if(validateCityData()){
                    val activity = activity as MyProfileActivity
                    activity.user.serviceIds = selectedServices.joinToString()
                    activity.user.serviceAreaId = areaId
                    activity.user.serviceAreaName = areaName
                    activity.user.serviceCityId = cityId
                    activity.user.serviceCityName = cityName
                    activity.user.servicePincode = getView().edtPinCode.text.toString().trim()
                    activity.updateUserProfile()
                }
            }else{
                activity?.toast("Please select at least one service")
            }
        }

        getView().btnServicesPrev.setOnClickListener {
            val activity = activity as AddServiceProviderActivity
            activity.pager.setCurrentItem(0,true)
        }

        getView().citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(p0: AdapterView<*>?) {
                getView().txtSpinnerErrorLabelCity.gone()
            }

            override fun onItemSelected(p0: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Position 0 is the -SELECT- placeholder, so choosing it clears the city and
                // returns the area spinner to its first entry.
                if(pos == 0){
                    cityId = ""
                    cityName = ""
                    getView().areaSpinner.setSelection(0)
                }else{
                    getView().txtSpinnerErrorLabelCity.gone()
                    cityId = (citiesAdapter.getItem(pos) as Cities).cityId
                    cityName = (citiesAdapter.getItem(pos) as Cities).cityName
                    if(!setSelectedArea)
                        getView().areaSpinner.setSelection(0)
                    setSelectedArea = false
                    // The area list is rebuilt from the chosen city with a fresh placeholder at
                    // index 0; a city with null or no areas offers only the placeholder.
                    areaList.clear()
                    getView().edtPinCode.setText("")
                    if((citiesAdapter.getItem(pos) as Cities).areas != null && (citiesAdapter.getItem(pos) as Cities).areas!!.isNotEmpty())
                        areaList.addAll((citiesAdapter.getItem(pos) as Cities).areas!!)
                    areaList.add(0,Cities.Areas("0","-SELECT-","",""))
                    areasAdapter.notifyDataSetChanged()
                }
            }
        }

        getView().areaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(p0: AdapterView<*>?) {
                getView().txtSpinnerErrorLabelArea.gone()
            }
            override fun onItemSelected(p0: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The area placeholder clears the area and pincode; a real area fills the pincode
                // from its data and reloads the services offered there.
                if(pos == 0){
                    areaName = ""
                    areaId = ""
                    getView().edtPinCode.setText("")
                }else{
                    getView().txtSpinnerErrorLabelArea.gone()
                    getView().edtPinCode.setText((areasAdapter.getItem(pos) as Cities.Areas).pincode)
                    areaName = (areasAdapter.getItem(pos) as Cities.Areas).areaName
                    areaId = (areasAdapter.getItem(pos) as Cities.Areas).areaId
                    // Each real area choice sends a new request, and a successful reply replaces
                    // the checkbox rows.
                    loadFormData(areaId)
                }
            }
        }

        loadCities()
    }

    /**
     * Requests the services data only for its cities, adds a -SELECT- city at index 0 and, when a
     * user is present, selects that user's saved city and area.
     */
    private fun loadCities() {
        val progessLoader = activity?.getProgessLoader("Loading Services...")
        progessLoader?.show()
        // A missing user id or token is sent as the text "null".
        val baseParam = BaseParam(preference.getString(Key.USERID,"null") as String,preference.getString(Key.USER_ACCESS_TOKEN,"null") as String)
        RemoteDataSource.getAllServices(baseParam, object : Callbacks.ServicesCallback {
                override fun onSuccess(servicesResponse: ServicesResponse?) {
                    progessLoader?.dismiss()
                    // A null response, or anything other than "SUCCESS", leaves the lists untouched.
                    if (servicesResponse?.responseClass?.equals("SUCCESS") == true) {
                        offeredServiceList.clear()
                        // A success reply with null or no cities keeps the previous city list.
                        if (servicesResponse.cities != null && servicesResponse.cities.isNotEmpty()) {
                            cityList.clear()
                            cityList.addAll(servicesResponse.cities!!)
                            cityList.add(0,Cities("0","-SELECT-",null))
                            citiesAdapter.notifyDataSetChanged()

                            // Preselect the user's saved city and area
                            cityList.forEach { city ->
                                if(city.cityId == user?.serviceCityId){
                                    getView().citySpinner.setSelection(cityList.indexOf(city),true)
                                    city.areas?.let {
                                        if(it.isNotEmpty()){
                                            areaList.clear()
                                            areaList.addAll(it)
                                            areaList.add(0,Cities.Areas("0","-SELECT-","",""))
                                            areasAdapter.notifyDataSetChanged()
                                            areaList.forEach {
                                                if(it.areaId == user?.serviceAreaId){
                                                    setSelectedArea = true
                                                    getView().areaSpinner.setSelection(areaList.indexOf(it),true)
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                override fun onFailure(throwable: Throwable?) {
                    progessLoader?.dismiss()
                }
            })
    }

    /**
     * Replaces the checkbox rows with the services offered in one area, fetched for the stored
     * credentials and the given area id.
     */
    private fun loadFormData(areaId:String) {
        val progessLoader = activity?.getProgessLoader("Loading Services...")
        progessLoader?.show()
        val servicesParam = ServicesParam(preference.getString(Key.USERID,"null") as String,preference.getString(Key.USER_ACCESS_TOKEN,"null") as String,areaId)
        RemoteDataSource.getAllServicesAsPerArea(servicesParam, object : Callbacks.ServicesCallback {
            override fun onSuccess(servicesResponse: ServicesResponse?) {
                progessLoader?.dismiss()
                if (servicesResponse?.responseClass?.equals("SUCCESS") == true) {
                    offeredServiceList.clear()
                    val temp = ArrayList<ServicesResponse.Services>()
                    if (servicesResponse.services.isNotEmpty()) {
                        // With a selection present, only the selected services are listed
                        if(selectedServices.isNotEmpty()){
                            servicesResponse.services.forEach { service ->
                                if (selectedServices.contains(service.serviceId)){
                                    service.isSelected = true
                                    temp.add(service)
                                }
                            }
                            offeredServiceList.addAll(temp)
                        }else{
                            offeredServiceList.addAll(servicesResponse.services)
                        }
                        offerdServicesAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(throwable: Throwable?) {
                progessLoader?.dismiss()
            }
        })
    }

    /**
     * Returns true only when both city and area are chosen; otherwise it shows the city error
     * first, or else the area error, and returns false.
     */
    fun validateCityData():Boolean{
        if(cityId.isNotBlank() && cityName.isNotBlank()){
            if(areaId.isNotBlank() && areaName.isNotBlank()){
                return true
            }else{
                getView().txtSpinnerErrorLabelArea.setError("Please enter your area name.")
                getView().txtSpinnerErrorLabelArea.visible()
            }
        }else{
            getView().txtSpinnerErrorLabelCity.setError("Please enter your city name.")
            getView().txtSpinnerErrorLabelCity.visible()
        }
        return false
    }

    /**
     * Shows services as checkboxes and is its own check listener, so every tick or untick updates
     * selectedServices using the id stored in the checkbox tag.
     */
    inner class OfferedServicesAdapter(var context: Context, var dataList: ArrayList<ServicesResponse.Services>) : BaseAdapter(), CompoundButton.OnCheckedChangeListener {

        inner class ViewHolder {
            lateinit var cbServices: CheckBox
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            var view = convertView
            var holder: ViewHolder?

            if (view == null) {
                holder = ViewHolder()
                val layoutView = LayoutInflater.from(parent?.context).inflate(R.layout.list_item, parent, false)
                view = layoutView
                holder.cbServices = layoutView.findViewById(R.id.cbService)
                // Checked state, enabled state and tag are set only when a row is inflated; this
                // holds because getViewTypeCount gives every position its own type, so a reused
                // view only returns to its own row.
                holder.cbServices.isChecked = dataList[position].isSelected
                holder.cbServices.isEnabled = profileVerified != "1"
                holder.cbServices.tag = dataList[position].serviceId
                view.tag = holder

            } else {
                //Reutilizamos ViewHolder del itemview
                holder = view.tag as ViewHolder
            }
            holder.cbServices.text = dataList[position].serviceName
            // The listener is attached after isChecked is set, so inflating a ticked row does not
            // fire onCheckedChanged.
            holder.cbServices.setOnCheckedChangeListener(this)
            return view!!
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val data = buttonView?.tag as String
            // Ticking adds the id once; unticking, or ticking an id already held, removes it.
            if(isChecked && !selectedServices.contains(data)){
                selectedServices.add(data)
            }else{
                selectedServices.remove(data)
            }
        }

        override fun getItem(position: Int): Any {
            return dataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * One view type per row, and at least one when the list is empty, because the framework
         * needs a count of one or more.
         */
        override fun getViewTypeCount(): Int {
            return if(count == 0){
                1
            }else{
                count
            }
        }

        override fun getCount(): Int {
            return dataList.size
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }
    }
}
