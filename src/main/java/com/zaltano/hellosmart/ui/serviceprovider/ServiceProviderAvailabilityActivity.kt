/*
 * Lets the user pick a city, then an area, then a service from three linked spinners, and shows a
 * grid of occupied and free slots for that choice. Cities come from a remote call at start-up.
 * Choosing a city fills the area spinner from that city's own areas, and choosing an area fetches
 * its services; picking a city, area or service clears the grid. The three id fields hold the
 * current choice, with an empty string meaning none, and Submit checks them in city, area, service
 * order before requesting availability. Spinner position 0 is handled as "no choice", matching the
 * "-SELECT-" placeholder each list gets at index 0.
 */
package com.zaltano.hellosmart.ui.serviceprovider

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Cities
import com.zaltano.hellosmart.data.model.ServicesParam
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.SpacesItemDecoration
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.inflate
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.activity_service_provider_availability.*

class ServiceProviderAvailabilityActivity : AppCompatActivity() {

    private lateinit var citiesAdapter: ArrayAdapter<Cities>
    private lateinit var areasAdapter: ArrayAdapter<Cities.Areas>
    private lateinit var servicesAdapter: ArrayAdapter<ServicesResponse.Services>
    // These lists are the very objects the adapters are built on, so code changes them in place
    // and then calls notifyDataSetChanged; assigning a new list would leave the adapter showing
    // the old one.
    var cityList: ArrayList<Cities> = ArrayList()
    var areaList: ArrayList<Cities.Areas> = ArrayList()
    var servicesList: ArrayList<ServicesResponse.Services> = ArrayList()
    // Shared by reference with AvailabilityGridAdapter, which reads it directly in getItemCount
    // and onBindViewHolder.
    var availabilityList: ArrayList<Availability> = ArrayList()

    // Each starts empty so Submit reports the first missing choice until a real one is chosen.
    private var areaId: String = ""
    private var cityId: String = ""
    private var serviceId: String = ""

    private lateinit var availabilityAdapter: AvailabilityGridAdapter
    private lateinit var gridLayoutManager: GridLayoutManager

    private lateinit var preference: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_provider_availability)

        setSupportActionBar(toolbar)
        supportActionBar?.title = "Service Provider Availability"
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // create a new gridlayout manager
        gridLayoutManager = GridLayoutManager(this@ServiceProviderAvailabilityActivity, 3)
        // set layout manager to our recyclerview
        rvAvailabilityGrid.layoutManager = gridLayoutManager

        // create an adapter
        availabilityAdapter = AvailabilityGridAdapter(availabilityList)
        rvAvailabilityGrid.adapter = availabilityAdapter

        // The dimension comes back in pixels as a Float and is truncated to whole pixels.
        val spacing = resources.getDimension(R.dimen.grid_spacing_large).toInt()
        rvAvailabilityGrid.addItemDecoration(SpacesItemDecoration(spacing))

        // Kept for loadCities and loadServices; displayAvailability reads the preferences again on
        // its own.
        preference = PreferenceHelper.customPrefs(this@ServiceProviderAvailabilityActivity)

        citiesAdapter = ArrayAdapter(
            this@ServiceProviderAvailabilityActivity,
            android.R.layout.simple_spinner_item,
            cityList
        )
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        citySpinner.adapter = citiesAdapter


        areasAdapter = ArrayAdapter(
            this@ServiceProviderAvailabilityActivity,
            android.R.layout.simple_spinner_item,
            areaList
        )
        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        areaSpinner.adapter = areasAdapter

        servicesAdapter = ArrayAdapter(
            this@ServiceProviderAvailabilityActivity,
            android.R.layout.simple_spinner_item,
            servicesList
        )
        servicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        serviceSpinner.adapter = servicesAdapter

        // callback for city combo box
        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelCity.gone()
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // The placeholder row clears the city and empties the area list, so the area
                // spinner has nothing to offer until a real city is picked.
                if (position == 0) {
                    cityId = ""
                    areaSpinner.setSelection(0)
                    areaList.clear()
                    areasAdapter.notifyDataSetChanged()
                } else {
                    txtSpinnerErrorLabelCity.gone()

                    // cityId is set from the chosen item rather than from the position, so it is
                    // the id the server sent for that city.
                    cityId = citiesAdapter.getItem(position).cityId

                    // remove items from areaList
                    areaList.clear()

                    // clear availability grid
                    availabilityList.clear()
                    availabilityAdapter.notifyDataSetChanged()

                    // hide availability header
                    header.gone()


                    // update the data
                    if (!citiesAdapter.getItem(position).areas.isNullOrEmpty()) {
                        areaList.addAll(citiesAdapter.getItem(position).areas!!)
                    }

                    // add 0 position item
                    val option = Cities.Areas("0","-SELECT-","","")
                    // Inserted at index 0 after the city's areas were added, pushing them down
                    // one; the area handler tests the position, so this row's own id "0" never
                    // reaches areaId.
                    areaList.add(0,option)

                    // notify data set changed
                    areasAdapter.notifyDataSetChanged()
                    // Back to the placeholder, so no area of the previous city stays chosen.
                    areaSpinner.setSelection(0)
                }
            }

        }

        // callback for area combo box
        areaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelArea.gone()
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // Returning to the placeholder only resets areaId; the services list and the grid
                // keep their current contents.
                if (position == 0) {
                    areaId = ""
                } else {
                    txtSpinnerErrorLabelArea.gone()

                    areaId = areasAdapter.getItem(position).areaId
                    // clear availability grid
                    availabilityList.clear()
                    availabilityAdapter.notifyDataSetChanged()

                    // hide availability header
                    header.gone()

                    // get all services as per area
                    loadServices()
                }
            }
        }

        // callback for services combo box
        serviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The when-style if yields the new serviceId: empty for the placeholder, otherwise
                // the chosen service's id after the grid is cleared.
                serviceId = if (position == 0) {
                    ""
                } else {
                    // clear availability grid
                    availabilityList.clear()
                    availabilityAdapter.notifyDataSetChanged()

                    // hide availability header
                    header.gone()

                    servicesAdapter.getItem(position).serviceId
                }
            }
        }

        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Only the first missing choice is reported per click, because each check returns
                // before the next one runs.
                if (cityId.isBlank()) {
                    txtSpinnerErrorLabelCity.text = "Please select city."
                    txtSpinnerErrorLabelCity.visible()
                    return
                }

                if (areaId.isBlank()) {
                    txtSpinnerErrorLabelArea.text = "Please select area."
                    txtSpinnerErrorLabelArea.visible()
                    return
                }

                // validate service id
                if (serviceId.isBlank()) {
                    txtSpinnerErrorLabelService.text = "Please select service."
                    txtSpinnerErrorLabelService.visible()
                    return
                }

                // Reached only when all three ids are non-blank.
                displayAvailability()
            }
        })


        // Called last, after every adapter and listener is in place, so the callback can fill the
        // city spinner safely.
        loadCities()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // Renders each Availability entry as one coloured button; the list it holds is the activity's
    // availabilityList, not a copy.
    class AvailabilityGridAdapter(var availabilityList: ArrayList<Availability>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflatedView = parent.context.inflate(R.layout.list_item_availability_grid)
            return AvailabilityGridAdapter.Holder(inflatedView)
        }

        override fun getItemCount(): Int {
            return availabilityList.size
        }

        /**
         * Every view holder comes from Holder in onCreateViewHolder, so the cast cannot fail here.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as Holder
            holder.button.setBackgroundColor(availabilityList[position].background)
            holder.button.text = availabilityList[position].caption
            // The button's tag carries the free/occupied flag of its cell.
            holder.button.tag = availabilityList[position].availability
            holder.button.setOnClickListener { }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            var button = view.findViewById<Button>(R.id.button)
        }
    }

    // state of a single cell in the availability grid
    data class Availability(var availability: Boolean = false, var background: Int, var caption: String)

    // Sends the chosen city, area and service to the server and, on a SUCCESS response, rebuilds
    // the grid with setAvailabilityUI.
    private fun displayAvailability() {
        val loader = getProgessLoader()
        loader.show()

        /**
         * When no user id is stored, the fallback "" + null is the four-letter string "null",
         * which is sent as the user id.
         */
        val userId: String = PreferenceHelper.customPrefs(this@ServiceProviderAvailabilityActivity)
            .getString(Key.USERID, "" + null) as String
        val accessToken =
            PreferenceHelper.customPrefs(this@ServiceProviderAvailabilityActivity)
                .getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN) as String


        val param = ServicesParam(userId, accessToken, areaId, cityId, serviceId)

        RemoteDataSource.getServiceProviderAvailability(param, object : Callbacks.ServicesCallback {
            override fun onSuccess(response: ServicesResponse?) {
                loader.dismiss()
                // Any other response class, a null response, or a failure leaves the grid as it
                // was; only the loader is dismissed.
                if (response?.responseClass?.equals("SUCCESS") == true) {
                    // clear grid availability list
                    availabilityList.clear()
                    availabilityAdapter.notifyDataSetChanged()

                    // hide availability header
                    header.gone()

                    // setAvailabilityUI appends cells, so the list is emptied just above to avoid
                    // duplicating a previous result.
                    setAvailabilityUI(response)
                }
            }

            override fun onFailure(t: Throwable?) {
                loader.dismiss()
            }

        })

    }

    // Builds one cell per slot from 1 to maxCount: the first occupiedCount cells are red and
    // unavailable, and the rest are green and available. For example, maxCount 5 and occupiedCount
    // 2 give two red cells followed by three green ones.
    private fun setAvailabilityUI(response: ServicesResponse) {
        // A maxCount of 0 gives an empty range, so no cells are added but the header is still
        // shown; if occupiedCount is at least maxCount, every cell is red.
        for (i in 1 .. response.maxCount.toInt()) {
            if (i <= response.occupiedCount.toInt()) {
                availabilityList.add(Availability(false, resources.getColor(R.color.red), response.occupiedCaption))
            } else {
                availabilityList.add(Availability(true, resources.getColor(R.color.green), response.AvailableCaption))
            }
        }

        // update adapter
        availabilityAdapter.notifyDataSetChanged()

        // show header
        header.visible()
    }

    // Fetches the services offered in the current areaId and refills the service spinner with a
    // placeholder first.
    private fun loadServices() {
        // init progress bar
        val loader = getProgessLoader("Loading Services...")
        loader?.show()

        // As in displayAvailability, missing values fall back to the string "null".
        val userId = preference.getString(Key.USERID, "" + null) as String
        val accessToken = preference.getString(Key.USER_ACCESS_TOKEN, "" + null) as String

        // Only the user, token and area are passed here; city and service are not part of this
        // request.
        val param = ServicesParam(userId, accessToken, areaId)
        RemoteDataSource.getAllServicesAsPerArea(param, object : Callbacks.ServicesCallback {
            override fun onSuccess(response: ServicesResponse?) {
                loader?.dismiss()
                if (response?.responseClass?.equals("SUCCESS") == true) {
                    if (!response.services.isNullOrEmpty()) {
                        // The placeholder goes in first, then the results, so it stays at index 0.
                        servicesList.clear()

                        // add 0 position item
                        val option = ServicesResponse.Services("", "-SELECT-", "", "", "", "", "", "", "", "")
                        servicesList.add(0,option)

                        // The !! cannot fail, because the isNullOrEmpty check above already ruled
                        // out null.
                        servicesList.addAll(response.services!!)
                        servicesAdapter.notifyDataSetChanged()
                        // Back to the placeholder, so no service of the previous area stays chosen.
                        serviceSpinner.setSelection(0)
                    } else {
                        // No services here: none of the previous area's stay selectable.
                        servicesList.clear()
                        // Cleared together with the list, so Submit cannot send a service id that
                        // is no longer in the spinner.
                        serviceId = ""
                        servicesAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(t: Throwable?) {
                loader?.dismiss()
            }
        })
    }

    // Fetches the city list and fills the city spinner, with the placeholder moved to index 0.
    private fun loadCities() {
        // init progress bar
        val loader = getProgessLoader("Loading Cities...")
        loader?.show()

        val userId = preference.getString(Key.USERID, "" + null) as String
        val accessToken = preference.getString(Key.USER_ACCESS_TOKEN, "" + null) as String

        val basePrams = BaseParam(userId, accessToken)
        RemoteDataSource.preServiceProviderAvailability(
            basePrams,
            object : Callbacks.ServicesCallback {
                override fun onSuccess(response: ServicesResponse?) {
                    loader?.dismiss()

                    if (response?.responseClass?.equals("SUCCESS") == true) {
                        // An empty or null city list leaves the spinner as it was, which on first
                        // load means it stays empty.
                        if (!response.cities.isNullOrEmpty()) {
                            cityList.clear()
                            cityList.addAll(response.cities!!)

                            // add 0 position item
                            val option = Cities("0","-SELECT-",null)
                            // Inserted after the results, so it shifts every city down one; the
                            // city handler tests the position, so this row's id "0" never becomes
                            // cityId.
                            cityList.add(0,option)

                            // update the adapter
                            citiesAdapter.notifyDataSetChanged()
                        }
                    }
                }

                override fun onFailure(t: Throwable?) {
                    loader?.dismiss()
                }
            })
    }
}
