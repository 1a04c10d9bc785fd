package com.zaltano.hellosmart.ui.serviceprovider

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.zaltano.hellosmart.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * First wizard page. It validates name, mobile number and area, then stores them trimmed in the
 * activity's shared data and advances the pager.
 */
class ServiceProviderInfoFragment : Fragment() {

    lateinit var serviceProviderName: EditText
    lateinit var mobileNumber: EditText
    lateinit var area:EditText

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?) : View? {
        val view = inflater.inflate(R.layout.fragment_service_provider_info, container, false)
        serviceProviderName= view.findViewById(R.id.serviceProviderName)
        mobileNumber= view.findViewById(R.id.mobileNumber)
        area= view.findViewById(R.id.area)
        view.findViewById<Button>(R.id.next).setOnClickListener {

            var isValidated = false
            // The when stops at the first failing check, so only one field gets an error and focus
            // per click. The order is name, empty mobile, short mobile, then area.
            when {
                TextUtils.isEmpty(serviceProviderName.text.toString().trim()) ->{
                    serviceProviderName.error = "Please enter Name of service provider"
                    serviceProviderName.requestFocus()
                }
                TextUtils.isEmpty(mobileNumber.text.toString().trim()) -> {
                    mobileNumber.error = "Please enter Mobile number  of serviceProviderName"
                    mobileNumber.requestFocus()
                }
                // Length is taken before trimming. For example, two spaces plus eight digits count
                // as 10 characters and pass this check.
                mobileNumber.text.length <10 -> {
                    mobileNumber.error = "Please enter valid mobile number"
                    mobileNumber.requestFocus()
                }
                TextUtils.isEmpty(area.text.toString().trim()) -> {
                    area.error = "Please enter area"
                    area.requestFocus()
                }
                else -> {
                    isValidated = true
                }
            }
            if(isValidated) {
                (activity as AddServiceProviderActivity).pager.currentItem += 1
                val data = (activity as AddServiceProviderActivity).serviceProviderData
                data.serviceProviderName = serviceProviderName.text.toString().trim()
                data.mobileNumber = mobileNumber.text.toString().trim()
                data.area = area.text.toString().trim()
                (activity as AddServiceProviderActivity).serviceProviderData = data
            }
        }
        return view
    }
}
