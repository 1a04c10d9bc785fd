/*
 * Shows a list of enquiries passed in through the fragment arguments, or a no-enquiries message
 * when that list is empty. onCreateView inflates the view and creates the adapter, so the adapter
 * exists before onViewCreated attaches it. onViewCreated then refills enquiryList from the "List"
 * argument and notifies the adapter. onListItemClicked opens the detail screen for one enquiry id.
 */
package com.zaltano.hellosmart.ui.enquiries

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.ui.dashboard.DashboardListingAdapter
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.visible

class EnquiriesListFragment : Fragment() {

    /**
     * Stays at 1 here, giving a single-column LinearLayoutManager; a value of 2 or more would
     * switch onViewCreated to a grid with that many columns.
     */
    private var columnCount = 1

    private lateinit var enquiryAdapter: DashboardListingAdapter
    private lateinit var mPreference: SharedPreferences
    private val enquiryList = ArrayList<EnquiryResponse.EnquiryDetails>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_enquiries_list, container, false)
        // The adapter is handed enquiryList and this fragment; the list is only filled later in
        // onViewCreated, after which the adapter is notified.
        enquiryAdapter = DashboardListingAdapter(this, enquiryList)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val txtNoAvailable = view.findViewById<TextView>(R.id.txtNoEnquiriesAvailable)
        txtNoAvailable.gone()

        with(view.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            adapter = enquiryAdapter
        }
        // The "List" argument is required; without it the !! throws. A view built again refills
        // the list rather than adding to it.
        enquiryList.clear()
        enquiryList.addAll(arguments?.getParcelableArrayList("List")!!)
        // An empty list shows the message and hides the RecyclerView, and a non-empty one does the
        // reverse, so exactly one of the two is visible.
        if (enquiryList.isEmpty()) {
            this.view!!.findViewById<TextView>(R.id.txtNoEnquiriesAvailable).visible()
            this.view!!.findViewById<RecyclerView>(R.id.list).gone()
        } else {
            this.view!!.findViewById<TextView>(R.id.txtNoEnquiriesAvailable).gone()
            this.view!!.findViewById<RecyclerView>(R.id.list).visible()
        }
        enquiryAdapter.notifyDataSetChanged()
    }

    fun onListItemClicked(enquiryId: String) {
        val intent = Intent().apply {
            putExtra("EnquiryId", enquiryId)
        }
        // Sends the id under "EnquiryId"; the safe call does nothing if the fragment is no longer
        // attached to an activity.
        activity?.callTo(EnquiryDetailsActivity::class.java, intent)
    }
}
