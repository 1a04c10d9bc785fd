/*
 * Shows enquiry counts per service for a chosen city. onCreate binds two spinners and a
 * RecyclerView to mutable lists that the activity owns, then asks the remote source for form
 * details to fill the city and service choices. Pressing submit checks that a city is chosen, then
 * requests the summary; its callback clears and refills servicesRecordList. Both network callbacks
 * change the shared lists and then call notifyDataSetChanged on the matching adapter. Each
 * spinner's position 0 is a placeholder row, and choosing it clears the selected id.
 */
package com.zaltano.hellosmart.ui.enquiries

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Cities
import com.zaltano.hellosmart.data.model.EnquiriesSummaryResponse
import com.zaltano.hellosmart.data.model.EnquiryParams
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.PreferenceHelper.get
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.activity_enqiries_summary.*

class EnqiriesSummaryActivity : AppCompatActivity() {

    // An empty string means no real city is chosen, and the submit handler refuses to send a
    // request while it is blank.
    private var cityId: String = ""
    // Set only by the service spinner listener. An empty value stands for the "All Services"
    // placeholder row.
    private lateinit var serviceId: String

    private lateinit var listingAdapter: EnquiriesSummaryListAdapter

    private lateinit var citiesAdapter: ArrayAdapter<Cities>
    // citiesAdapter is built over this same list instance, so clearing and refilling it and then
    // notifying the adapter refreshes the spinner.
    var cityList: ArrayList<Cities> = ArrayList()

    private lateinit var servicesAdapter: ArrayAdapter<ServicesResponse.Services>
    var servicesList: ArrayList<ServicesResponse.Services> = ArrayList()
    // The same instance is handed to EnquiriesSummaryListAdapter, so the summary callback changes
    // the rows by changing this list in place.
    var servicesRecordList: ArrayList<ServicesResponse.Services> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enqiries_summary)

        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            title = "Enquiry Summary"
        }

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // Both adapters start over empty lists and get their rows only when the form details call
        // succeeds.
        citiesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cityList)
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        citySpinner.adapter = citiesAdapter

        servicesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, servicesList)
        servicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        serviceSpinner.adapter = servicesAdapter

        // The column header stays hidden until a summary that has records arrives.
        enqSummaryHeaderLayout.gone()

        listingAdapter = EnquiriesSummaryListAdapter(servicesRecordList)
        rvEnquirySummary.layoutManager = LinearLayoutManager(this)
        rvEnquirySummary.adapter = listingAdapter


        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                txtSpinnerErrorLabelCity.gone()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the "-SELECT-" placeholder. Clearing cityId here makes the next
                // submit show the error rather than reuse an earlier city.
                if (position == 0) {
                    txtSpinnerErrorLabelCity.setText("Please select city.")
                    txtSpinnerErrorLabelCity.visible()
                    cityId = ""
                } else {
                    txtSpinnerErrorLabelCity.gone()
                    cityId = citiesAdapter.getItem(position).cityId
                }
            }

        }

        serviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the "All Services" placeholder, so an empty service id is sent in
                // that case.
                if (position == 0) {
                    serviceId = ""
                } else {
                    serviceId = servicesAdapter.getItem(position).serviceId
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        btnSubmit.setOnClickListener {
            if (cityId.isBlank()) {
                txtSpinnerErrorLabelCity.setText("Please select city.")
                txtSpinnerErrorLabelCity.visible()
                return@setOnClickListener
            }

            // The loader is dismissed in both onSuccess and onFailure, so it closes whatever the
            // outcome.
            val loader = getProgessLoader()
            loader.show()

            val prefs = PreferenceHelper.customPrefs(this)
            // The first three arguments are positional and cityId is passed by name.
            val params = EnquiryParams(
                prefs.get(Key.USERID),
                prefs.get(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN),
                serviceId, cityId = cityId
            )

            RemoteDataSource.getEnquirySummary(
                params,
                object : Callbacks.EnquiriesSummaryCallback {
                    override fun onSuccess(summaryResponse: EnquiriesSummaryResponse?) {
                        loader.dismiss()

                        // The list is cleared before the check, so an empty or null response also
                        // removes rows from the previous search.
                        servicesRecordList.clear()

                        // isNullOrEmpty covers a null response, null records and an empty list.
                        // The else branch can use !! because this check rules out null.
                        if (summaryResponse?.records.isNullOrEmpty()) {
                            txtNoEnquiries.visible()
                            rvEnquirySummary.gone()
                            enqSummaryHeaderLayout.gone()
                        } else {
                            servicesRecordList.addAll(summaryResponse!!.records!!)
                            rvEnquirySummary.visible()
                            txtNoEnquiries.gone()
                            enqSummaryHeaderLayout.visible()
                        }

                        // One notify call covers both branches, since the list was cleared either
                        // way.
                        listingAdapter.notifyDataSetChanged()
                    }

                    // On failure the loader closes, but the previous rows and view visibility stay
                    // as they were.
                    override fun onFailure(throwable: Throwable?) {
                        loader.dismiss()
                    }

                }
            )
        }

        // The form details request starts as soon as the screen is created, separate from any
        // submit.
        val loader = getProgessLoader()
        loader.show()

        val prefs = PreferenceHelper.customPrefs(this)
        val param =
            BaseParam(
                prefs.get(Key.USERID),
                prefs.get(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN)
            )
        RemoteDataSource.getEnquirySummaryFormDetails(param,
            object : Callbacks.EnquiriesSummaryCallback {
                override fun onSuccess(summaryResponse: EnquiriesSummaryResponse?) {
                    loader.dismiss()

                    // The spinners are filled only when responseClass is exactly "SUCCESS".
                    // Otherwise they stay empty.
                    if (summaryResponse?.responseClass == "SUCCESS") {
                        cityList.clear()
                        cityList.addAll(summaryResponse!!.cities)
                        // The placeholder is inserted after addAll so that server cities start at
                        // position 1, which matches the listener's position 0 check. For example,
                        // 3 cities give 4 entries, and position 2 maps to the second city.
                        cityList.add(0, Cities("0", "-SELECT-", null))
                        citiesAdapter.notifyDataSetChanged()

                        servicesList.clear()
                        servicesList.addAll(summaryResponse!!.services)
                        // The placeholder has an empty serviceId, which is what the listener
                        // stores for position 0.
                        servicesList.add(
                            0, ServicesResponse.Services(
                                "", "All Services", "", "", "", "", "", "", "", ""
                            )
                        )
                        servicesAdapter.notifyDataSetChanged()
                    }
                }

                override fun onFailure(throwable: Throwable?) {
                    loader.dismiss()
                }

            })
    }

    // The home (up) button closes the screen, and the event is still passed to super.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }


    // Lists one row per record, followed by a single total row that sums every record's count.
    inner class EnquiriesSummaryListAdapter(private val servicesRecordList: ArrayList<ServicesResponse.Services>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // View type 2 inflates a record row. Any other type inflates the total row.
                2 -> Holder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_enquiries_summary, parent, false)
                )
                else -> TotalHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_total, parent, false)
                )
            }

        }

        override fun getItemViewType(position: Int): Int {
            // Only the last position is the total row. With 3 records, itemCount is 4, positions 0
            // to 2 get type 2 and position 3 gets type 1.
            return if (position != (itemCount - 1)) 2 else 1
        }

        // One extra trailing row holds the total of all enquiry counts
        override fun getItemCount(): Int {
            // No records gives 0 items, so a total row never appears on its own.
            return if (servicesRecordList.size > 0) servicesRecordList.size + 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (getItemViewType(position) == 2) {
                val holders =
                    holder as Holder
                // The first column shows a 1-based serial number built from the position, not the
                // record's serviceId.
                holders.serviceId.text = (position + 1).toString()
                holders.serviceName.text = servicesRecordList[position].serviceName
                holders.serviceCount.text = servicesRecordList[position].enqCount
            } else {

                val totalHolder =
                    holder as TotalHolder

                var totalCount=0

                servicesRecordList.forEach {
                    // Each enqCount string is parsed as an Int and added to the total. For
                    // example, counts "2" and "5" give 7.
                    totalCount += it.enqCount!!.toInt()
                }
                totalHolder.totalCount.text = totalCount.toString()
            }
        }

    }

    // The three TextViews are looked up once per created holder and then reused each time it is
    // bound.
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var serviceId = view.findViewById<TextView>(R.id.serviceId)
        var serviceName = view.findViewById<TextView>(R.id.serviceName)
        var serviceCount = view.findViewById<TextView>(R.id.serviceCount)
    }

    // Holds the single view that shows the summed count in the total row.
    inner class TotalHolder(view: View) : RecyclerView.ViewHolder(view) {
        var totalCount = view.findViewById<TextView>(R.id.totalCount)
    }
}
