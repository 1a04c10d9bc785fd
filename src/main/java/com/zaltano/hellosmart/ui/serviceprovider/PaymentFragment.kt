/*
 * Third wizard page: it reloads the available packages into a spinner each time the page becomes
 * visible and lets the user pick a payment mode that shows only that mode's fields. On submit it
 * validates the entry, copies it into the activity's serviceProviderData and calls
 * addServiceProvider. A Free package hides the payment details, so only the package choice is
 * checked. packageId is set only by the package spinner listener, and the submit check reads it.
 */
package com.zaltano.hellosmart.ui.serviceprovider

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.Packages
import com.zaltano.hellosmart.data.model.PackagesResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.visible
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper

import kotlinx.android.synthetic.main.fragment_pyament.*

import java.util.Calendar

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PaymentFragment : Fragment() {
    private lateinit var preference: SharedPreferences
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Starts as Cash, so the payment counts as cash until the radio group reports another mode.
     */
    private var paymentMode: String = "Cash"
    /**
     * Set by the spinner listener; the -SELECT- entry at position 0 sets it to empty, which submit
     * treats as no package chosen.
     */
    private lateinit var packageId: String
    private lateinit var packageAdapter: ArrayAdapter<Packages>

    /**
     * Shared with packageAdapter, so it is cleared and refilled in place and then notified rather
     * than replaced.
     */
    private var packageList = ArrayList<Packages>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preference = PreferenceHelper.customPrefs(context!!)
        return inflater.inflate(R.layout.fragment_pyament, container, false)
    }

    /**
     * The pager calls this with true for the page it shows, so the package list is fetched again
     * every time the payment page comes into view.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            loadPackages()
        }
    }

    private fun loadPackages() {
        val progessLoader = activity?.getProgessLoader("Loading Packages...")
        progessLoader?.show()
        // A missing user id or token is sent as the text "null".
        val userId = preference.getString(Key.USERID, "null") as String
        val accessToken = preference.getString(Key.USER_ACCESS_TOKEN, "null") as String
        val baseParam = BaseParam(userId, accessToken)
        RemoteDataSource.getPackages(baseParam,
            object : Callbacks.PackagesCallback {
                override fun onSuccess(response: PackagesResponse?) {
                    progessLoader?.dismiss()
                    // Only an exact "SUCCESS" reply replaces the list; a failure or any other
                    // reply leaves the previous packages showing.
                    if (response?.responseClass?.equals("SUCCESS") == true) {
                        packageList.clear()
                        // The placeholder at position 0 lets the spinner open without a real
                        // package chosen.
                        val packagePlaceholder = Packages("0", "-SELECT-", "", "", "", "", "")
                        packageList.add(packagePlaceholder)
                        packageList.addAll(response!!.packages!!)
                        packageAdapter.notifyDataSetChanged()
                    }
                }

                override fun onFailure(throwable: Throwable?) {
                    progessLoader?.dismiss()
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnPaymentPrev.setOnClickListener {
            (activity as AddServiceProviderActivity).pager.setCurrentItem(1, true)
        }
        packageAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, packageList)
        packageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pkgSpinner.adapter = packageAdapter
        // Calander Picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        ivCalender.setOnClickListener {
            // The chosen date is written as year-month-day with the zero-based month plus one and
            // no zero padding, so month index 2 and day 5 give "year-3-5 " with a trailing space,
            // which trim removes on submit.
            val dpd = DatePickerDialog(
                view.context,
                DatePickerDialog.OnDateSetListener { view1, year, monthOfYear, dayOfMonth ->
                    // Display Selected date in textbox
                    edtChequeDate.setText("${view1.year}-${view1.month + 1}-${view1.dayOfMonth} ")
                },
                year,
                month,
                day
            )
            // A minimum date of now stops earlier days from being picked.
            dpd.datePicker.minDate = System.currentTimeMillis()
            dpd.show()
        }

        // Returning true consumes every touch, so the field's own touch handling never runs and it
        // is filled only from the picker.
        edtChequeDate.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                ivCalender.callOnClick()
            }
            true
        }

        btnSubmit.setOnClickListener {
            validatePaymentDetails()
        }

        // Each mode shows only its own fields: cash shows none, cheque shows the date, bank,
        // branch and cheque-number rows, and online shows the transaction row.
        rgPaymentMode.setOnCheckedChangeListener { radioGroup, checkedId ->
            when (checkedId) {
                R.id.rbCashMode -> {
                    paymentMode = "Cash"
                    layoutTransaction.gone()
                    layoutDate.gone()
                    layoutBankName.gone()
                    layoutBranchName.gone()
                    layoutChequeNo.gone()
                }
                R.id.rbChequeMode -> {
                    paymentMode = "Cheque"
                    layoutTransaction.gone()
                    layoutDate.visible()
                    layoutBankName.visible()
                    layoutBranchName.visible()
                    layoutChequeNo.visible()
                }
                R.id.rbOnlineMode -> {
                    paymentMode = "Online"
                    layoutTransaction.visible()
                    layoutDate.gone()
                    layoutBankName.gone()
                    layoutBranchName.gone()
                    layoutChequeNo.gone()
                }
            }
        }

        pkgSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            @SuppressLint("SetTextI18n")
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The placeholder clears packageId and hides the duration but leaves the payment
                // details as the last real package set them.
                if (position == 0) {
                    packageId = ""
                    txtPkgDuration.gone()
                } else {
                    // A package whose type is exactly "Free" hides the payment details, which also
                    // switches off the amount and mode checks on submit.
                    if (packageAdapter.getItem(position).packageType == "Free") {
                        layout_payment_details.gone()
                    } else {
                        layout_payment_details.visible()
                    }
                    txtSpinnerErrorLabel.gone()
                    txtPkgDuration.visible()
                    txtPkgDuration.text = "Duration: ${packageAdapter.getItem(position).duration}"
                    packageId = packageAdapter.getItem(position).packageId
                }
            }

        }
    }

    /**
     * Validates the form and, on success, writes all payment fields, including ones the chosen
     * mode does not use, into serviceProviderData and starts the upload through
     * addServiceProvider.
     */
    private fun validatePaymentDetails() {
        edtAmount.errorHandler(layoutAmount)
        edtTransactionNo.errorHandler(layoutTransaction)
        edtChequeNo.errorHandler(layoutChequeNo)
        edtChequeDate.errorHandler(layoutChequeDate)
        edtBankName.errorHandler(layoutBankName)
        edtBranchName.errorHandler(layoutBranchName)

        val amount = edtAmount.text.toString().trim()
        val transactionNumber = edtTransactionNo.text.toString().trim()
        val chequeNumber = edtChequeNo.text.toString().trim()
        val chequeDate = edtChequeDate.text.toString().trim()
        val bankName = edtBankName.text.toString().trim()
        val branchName = edtBranchName.text.toString().trim()

        // Checks stop at the first failure, in this order: package, then, only while the payment
        // details are visible, amount, the online transaction number and the four cheque fields.
        if (packageId.isBlank()) {
            txtSpinnerErrorLabel.visible()
            txtSpinnerErrorLabel.text = "Please select package."
            return
        }

        // While the details are hidden for a Free package none of these checks run, and whatever
        // the fields hold is still copied.
        if (layout_payment_details.visibility == View.VISIBLE) {
            if (amount.isBlank()) {
                layoutAmount.error = "Please enter the amount."
                edtAmount.requestFocus()
                return
            } else if (paymentMode == "Online") {
                if (transactionNumber.isBlank()) {
                    layoutTransaction.error = "Please enter transaction number."
                    edtTransactionNo.requestFocus()
                    return
                }
            }
            if (paymentMode == "Cheque") {
                if (chequeNumber.isBlank()) {
                    layoutChequeNo.error = "Please enter cheque number."
                    edtChequeNo.requestFocus()
                    return
                } else if (chequeDate.isBlank()) {
                    layoutChequeDate.error = "Please enter cheque date."
                    return
                } else if (bankName.isBlank()) {
                    layoutBankName.error = "Please enter the bank name."
                    edtBankName.requestFocus()
                    return
                } else if (branchName.isBlank()) {
                    layoutBranchName.error = "Please enter the branch name."
                    edtBranchName.requestFocus()
                    return
                }
            }
        }

        (activity as AddServiceProviderActivity).serviceProviderData.amount = amount
        (activity as AddServiceProviderActivity).serviceProviderData.transactionNumber = transactionNumber
        (activity as AddServiceProviderActivity).serviceProviderData.chequeDate = chequeDate
        (activity as AddServiceProviderActivity).serviceProviderData.chequeNumber = chequeNumber
        (activity as AddServiceProviderActivity).serviceProviderData.paymentMode = paymentMode
        (activity as AddServiceProviderActivity).serviceProviderData.bankName = bankName
        (activity as AddServiceProviderActivity).serviceProviderData.branchName = branchName
        (activity as AddServiceProviderActivity).serviceProviderData.packageId = packageId
        (activity as AddServiceProviderActivity).addServiceProvider()


    }

}
