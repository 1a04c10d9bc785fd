package com.zaltano.hellosmart.ui.serviceprovider

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zaltano.hellosmart.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Last wizard page, at position 2. Its button triggers the submission of the data the earlier
 * pages collected.
 */
class PaymentFragment : Fragment() {

    lateinit var addServices: Button
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_payment, container, false)
        addServices = view.findViewById(R.id.addServices)
        // The cast requires AddServiceProviderActivity as host. Any other host throws
        // ClassCastException on click.
        addServices.setOnClickListener {
            (activity as AddServiceProviderActivity).addServiceProvider()
        }
        return view
    }
}
