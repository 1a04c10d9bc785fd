/*
 * Shows a list of enquiry details in a RecyclerView and chooses one of two row layouts from the
 * role id stored in shared preferences, not from each item. Because getItemViewType reads only
 * that stored role, every row gets the same type, and onCreateViewHolder and onBindViewHolder
 * switch on the same values 1 and 2. Each bound row stores its enquiry id as its view tag. A
 * single click listener sends that tag to whichever of two host fragment types created the
 * adapter.
 */
package com.zaltano.hellosmart.ui.dashboard

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.ui.enquiries.EnquiriesListFragment
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.visible

/**
 * listener must be attached to a context, because getItemViewType dereferences listener.context
 * with !! and throws if the fragment is detached.
 */
class DashboardListingAdapter(val listener: Fragment, private val enquiriesList: ArrayList<EnquiryResponse.EnquiryDetails>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One instance serves every row. It reads the id from the tag that onBindViewHolder set. If
     * the host is neither fragment type, a click does nothing.
     */
    private var mOnClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val itemTag = view.tag as String
            if (listener is DashboardFragment) {
                listener.onItemClickListener(itemTag)
            } else if (listener is EnquiriesListFragment) {
                listener.onListItemClicked(itemTag)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val listItem: View
        // Any viewType other than 1 falls through to the service-provider layout.
        when (viewType) {
            1 -> {
                listItem = LayoutInflater.from(parent.context).inflate(R.layout.list_item_dashboard_employee, parent, false)
                viewHolder = EmployeeViewHolder(listItem)
            }
            else -> {
                listItem = LayoutInflater.from(parent.context).inflate(R.layout.list_item_dashboard_service_rovider, parent, false)
                viewHolder = ServiceProviderViewHolder(listItem)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // The role is read again on every call, so a change in preferences affects rows created or
        // bound afterwards. A missing key falls back to the text "null".
        val roleId = PreferenceHelper.customPrefs(listener.context!!)
            .getString(Key.ROLEID, "null")

        // Role id "5" gets the service provider layout, every other role the employee layout
        if (roleId == Const.ROLE_ID_SERVICE_PROVIDER) {
            return 2
        }

        return 1
    }

    override fun getItemCount(): Int {
        return enquiriesList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed here rather than taken from the holder. The casts below therefore
        // assume the stored role hasn't changed since the holder was created.
        when (getItemViewType(position)) {
            2 -> {
                val details = holder as ServiceProviderViewHolder
                details.txtCustomerName.text = "Client: " + enquiriesList[position].clientName
                details.txtServiceName.text = enquiriesList[position].serviceName
                details.txtCustomerAddress.text = enquiriesList[position].clientFullAddress
                details.txtEnqNo.text = "Enquiry Number: " + enquiriesList[position].enquiryNumber
                // Null and blank descriptions both hide the view. The else branch has to call
                // visible() because a recycled holder may still be hidden from an earlier row.
                if (enquiriesList[position].description.isNullOrBlank())
                    details.txtDesc.gone()
                else {
                    details.txtDesc.visible()
                    details.txtDesc.text = enquiriesList[position].description
                }

                details.txtEnquiryDateTime.text = enquiriesList[position].enquiryTime

                // mOnClickListener reads this tag back when the row is tapped.
                details.mView.tag = enquiriesList[position].enquiryId
                details.mView.setOnClickListener(mOnClickListener)
            }

            1 -> {
                // This holder caches no child views, so each bind looks them up through mView. The
                // enquiry number is written into txtServiceProvider.
                val details = holder as EmployeeViewHolder
                details.mView.findViewById<TextView>(R.id.txtCustomerName).text = "Client: " + enquiriesList[position].clientName
                details.mView.findViewById<TextView>(R.id.txtServiceName).text = enquiriesList[position].serviceName
                details.mView.findViewById<TextView>(R.id.txtServiceProvider).text = "Enquiry Number: " + enquiriesList[position].enquiryNumber
                details.mView.findViewById<TextView>(R.id.txtEnquiryDateTime).text = enquiriesList[position].enquiryTime

                details.mView.tag = enquiriesList[position].enquiryId
                details.mView.setOnClickListener(mOnClickListener)
            }
        }
    }


    inner class EmployeeViewHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
    }

    /**
     * Child views are looked up once when the holder is created. Three of the ids come from the
     * com.zaltano.hellosmart.office R class rather than the imported one.
     */
    inner class ServiceProviderViewHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
        var txtCustomerName = mView.findViewById<TextView>(com.zaltano.hellosmart.office.R.id.txtCustomerName)
        var txtServiceName = mView.findViewById<TextView>(com.zaltano.hellosmart.office.R.id.txtServiceName)
        var txtCustomerAddress = mView.findViewById<TextView>(R.id.txtCustomerAddress)
        var txtEnqNo = mView.findViewById<TextView>(R.id.txtEnqNo)
        var txtDesc = mView.findViewById<TextView>(R.id.txtDesc)
        var txtEnquiryDateTime = mView.findViewById<TextView>(com.zaltano.hellosmart.office.R.id.txtEnquiryDateTime)
    }
}
