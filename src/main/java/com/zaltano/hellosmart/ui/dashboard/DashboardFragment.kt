/*
 * Shows today's pending enquiries in a pull-to-refresh list and opens an enquiry's details on
 * request. When the view is created, a RecyclerView is wired to an adapter that shares this
 * fragment's list. If a network is available, a refresh listener is attached and, if the list is
 * still empty, one fetch runs. Each fetch reads credentials from preferences, shows a loader and
 * passes a callback that refills the shared list, switches between list and empty-state text, and
 * stops the refresh spinner.
 */
package com.zaltano.hellosmart.ui.dashboard

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.enquiries.EnquiryDetailsActivity
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.Utils
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible

class DashboardFragment : Fragment() {

    /**
     * The adapter holds this same list, so it is changed in place and then announced with
     * notifyDataSetChanged. Because it is a fragment field, it can outlive a recreated view.
     */
    private val mPendingEnquiriesList = ArrayList<EnquiryResponse.EnquiryDetails>()
    private lateinit var adapter: DashboardListingAdapter
    private lateinit var mPreference: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The hosting activity must be a DashboardActivity, or this cast throws.
        activity.let {
            (it as DashboardActivity).drawerToggle(true)
            it.supportActionBar?.apply { title = "Today's Enquiries" }
        }

        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPreference = PreferenceHelper.customPrefs(view.context)
        adapter = DashboardListingAdapter(this, mPendingEnquiriesList)
        this.view!!.findViewById<RecyclerView>(R.id.rvDashboardList).layoutManager = LinearLayoutManager(view.context)
        this.view!!.findViewById<RecyclerView>(R.id.rvDashboardList).adapter = adapter

        // When offline, no refresh listener is attached and nothing is fetched, so pulling does
        // not load data until the view is created again.
        if (Utils.getConnectivityStatus(context) != Const.NETWORK_STATUS_NOT_CONNECTED) {
            this.view!!.findViewById<SwipeRefreshLayout>(R.id.pullTodaysEnquiries).apply {

                setOnRefreshListener {
                    fetchTodaysEnquiries()
                }

                this.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.white)
            }

            // Fetches only when no items are held. For example, when the view is rebuilt while the
            // list still has items, they are shown again without a request.
            if (!mPendingEnquiriesList.isNotEmpty())
                fetchTodaysEnquiries()

        } else {
            Utils.noInternetDialog(context)
        }


    }

    fun fetchTodaysEnquiries() {
        val loader = activity?.getProgessLoader("Loading Enquiries...")
        loader?.show()

        // With no stored user id, the default "" + null becomes the four-character string "null".
        val params = BaseParam(
            mPreference.getString(Key.USERID, "" + null) as String,
            mPreference.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN) as String
        )
        RemoteDataSource.getEnquiries(params, object : Callbacks.EnquiryCallback {
            override fun onFailure(throwable: Throwable?) {
                activity?.toast("${throwable?.localizedMessage}")
                loader?.dismiss()
                // The reply may come after the view is gone, when there is nothing left to update.
                if (view == null) return

                if (view!!.findViewById<SwipeRefreshLayout>(R.id.pullTodaysEnquiries).isRefreshing)
                    view!!.findViewById<SwipeRefreshLayout>(R.id.pullTodaysEnquiries).apply { isRefreshing = false }
            }

            override fun onSuccess(enquiryResponse: EnquiryResponse?) {

                loader?.dismiss()
                if (view == null) return

                // Only a responseClass of exactly "SUCCESS" counts. A null response falls to the
                // toast below, which then reads "null".
                if (enquiryResponse?.responseClass?.equals("SUCCESS") == true) {

                    if (enquiryResponse.enquiries.pendingEnquiries.isNotEmpty()) {
                        view!!.findViewById<TextView>(R.id.txtNoEnquiries).gone()
                        view!!.findViewById<RecyclerView>(R.id.rvDashboardList).visible()

                        // Clearing before adding replaces the items rather than appending, so
                        // repeated pulls do not duplicate rows.
                        mPendingEnquiriesList.clear()
                        mPendingEnquiriesList.addAll(enquiryResponse.enquiries.pendingEnquiries)
                        adapter.notifyDataSetChanged()
                    } else {
                        // An empty result hides the list but leaves the previous items in
                        // mPendingEnquiriesList.
                        view!!.findViewById<TextView>(R.id.txtNoEnquiries).visible()
                        view!!.findViewById<RecyclerView>(R.id.rvDashboardList).gone()
                    }
                } else {
                    activity?.toast("${enquiryResponse?.responseMessage}")
                }

                // Runs after either branch above, so the spinner stops whether or not the response
                // was a success.
                if (view!!.findViewById<SwipeRefreshLayout>(R.id.pullTodaysEnquiries).isRefreshing)
                    view!!.findViewById<SwipeRefreshLayout>(R.id.pullTodaysEnquiries).apply { isRefreshing = false }
            }
        })
    }

    fun onItemClickListener(enquiryId: String) {
        // The Intent here only carries the id under the key "EnquiryId" into callTo.
        val bundle = Intent()
        bundle.putExtra("EnquiryId", enquiryId)
        activity?.callTo(EnquiryDetailsActivity::class.java, bundle)
    }
}
