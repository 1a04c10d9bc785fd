/*
 * Shows enquiries on two pager pages, pending and completed, linked to a tab strip. A
 * service-provider role loads its own enquiries at once. Any other role first fetches a provider
 * list into a spinner, and picking a real provider shows the tabs and loads that provider's
 * enquiries. Each successful load replaces mEnquiries and notifies the pager adapter, which
 * rebuilds both pages. A result from request code 101 adds a new enquiry to the front of the
 * pending list.
 */
package com.zaltano.hellosmart.ui.enquiries

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.EnquiryParams
import com.zaltano.hellosmart.data.model.EnquiryResponse
import com.zaltano.hellosmart.data.model.ServiceProviderDetails
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible
import kotlinx.android.synthetic.main.activity_enquiries.*

class EnquiriesActivity : AppCompatActivity() {

    // Builds pages from mEnquiries at the moment each fragment is created, so it must be notified
    // after mEnquiries changes.
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    // Set up only in the non-provider branch of onCreate, and used only from that branch's
    // callbacks.
    private lateinit var servicesAdapter: ArrayAdapter<ServiceProviderDetails>
    private lateinit var mPreference: SharedPreferences

    // Backs servicesAdapter directly, so it is changed in place and followed by
    // notifyDataSetChanged rather than reassigned.
    private var serviceProviders = ArrayList<ServiceProviderDetails>()
    private var selectedProviderId: String? = null
    // Starts with two empty lists, so pages built before any response show empty lists.
    private var mEnquiries:EnquiryResponse.Enquiries = EnquiryResponse.Enquiries(arrayListOf(),arrayListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enquiries)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mPreference = PreferenceHelper.customPrefs(this)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        container.adapter = mSectionsPagerAdapter
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        // A missing key yields the literal string "null" from the template, which matches no role
        // and leads to the else branch.
        val roleId = mPreference.getString(Key.ROLEID, "${null}") as String
        val userId = mPreference.getString(Key.USERID, "${null}") as String
        val userToken = mPreference.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN) as String

        // A service provider's own user id doubles as the provider id for the enquiry request.
        if (roleId == Const.ROLE_ID_SERVICE_PROVIDER) {
            layoutServiceProvider.gone()
            getServiceProviderEnquiries(userId, userId, userToken)
        } else {
            // The pages stay hidden until a real provider is chosen in the spinner.
            tabs.gone()
            container.gone()
            servicesAdapter = ArrayAdapter<ServiceProviderDetails>(
                this,
                android.R.layout.simple_spinner_item,
                serviceProviders
            )
            servicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            categorySpinner.adapter = servicesAdapter
            val loader = getProgessLoader("Loading Enquiries...")
            loader.show()
            val parma = BaseParam(userId, userToken)
            RemoteDataSource.getEnquiryListingFormDetails(parma, object : Callbacks.EnquiryCallback {
                override fun onFailure(throwable: Throwable?) {
                    this@EnquiriesActivity.toast("${throwable?.localizedMessage}")
                    loader.dismiss()
                }

                override fun onSuccess(enquiryResponse: EnquiryResponse?) {
                    loader.dismiss()
                    // Passing false makes the match case-sensitive, so only exactly "SUCCESS" is
                    // accepted.
                    if ("SUCCESS".equals(enquiryResponse?.responseClass, false)) {
                        serviceProviders.clear()
                        // The !! throws if the response or its provider list is null, even when
                        // the status is SUCCESS.
                        serviceProviders.addAll(enquiryResponse?.serviceProviders!!)
                        // A placeholder with provider id "0" is put at index 0, so spinner
                        // position 0 always means nothing chosen.
                        val serviceProvider = ServiceProviderDetails("", "0", "", "-SELECT-", "", "", "", "")
                        serviceProviders.add(0, serviceProvider)
                        servicesAdapter.notifyDataSetChanged()
                    }else{
                        this@EnquiriesActivity.toast("${enquiryResponse?.responseMessage}")
                    }
                }

            })

            categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                    // Read for every position, but used only when a real provider (position above
                    // 0) is chosen.
                    val selectedProviderId = servicesAdapter.getItem(position).serviceProviderId
                    // The placeholder clears the address and hides the pages, so no earlier
                    // provider's enquiries stay visible.
                    if (position == 0) {
                        txtSpinnerErrorLabel.text = "Please select service provider."
                        txtSpinnerErrorLabel.visible()

                        txtServiceProviderAddress.gone()
                        addressLabel.gone()

                        tabs.gone()
                        container.gone()
                    } else {
                        txtServiceProviderAddress.visible()
                        addressLabel.visible()
                        txtServiceProviderAddress.text = servicesAdapter.getItem(position).address
                        txtSpinnerErrorLabel.gone()

                        tabs.visible()
                        container.visible()

                        // Each real selection sends a new request, and its response replaces the
                        // enquiries shown on both pages.
                        getServiceProviderEnquiries(selectedProviderId, userId, userToken)
                    }


                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

            }
        }

    }

    // Shows its own loader and, on success, replaces all of mEnquiries, so pending enquiries added
    // locally earlier are dropped.
    fun getServiceProviderEnquiries(selectedProviderId: String, userId: String, accessToken: String) {

        val loader = getProgessLoader("Loading Enquiries...")
        loader.show()

        val params = EnquiryParams(userId, accessToken, serviceProviderId = selectedProviderId)

        RemoteDataSource.getServiceProviderEnquiries(params, object : Callbacks.EnquiryCallback {
            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                this@EnquiriesActivity.toast("${throwable?.localizedMessage}")
            }

            override fun onSuccess(enquiryResponse: EnquiryResponse?) {
                loader.dismiss()
                if ("SUCCESS".equals(enquiryResponse?.responseClass, false)) {
                    mEnquiries = enquiryResponse?.enquiries!!
                    // Together with POSITION_NONE in the adapter, this makes the pager recreate
                    // both pages from the new lists.
                    mSectionsPagerAdapter.notifyDataSetChanged()
                } else {
                    // The pages still hold the previous provider's enquiries, so they are hidden.
                    this@EnquiriesActivity.toast("${enquiryResponse?.responseMessage}")
                    tabs.gone()
                    container.gone()
                }
            }

        })
    }
    // The Up arrow closes the activity; the call still falls through to the superclass result.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this@EnquiriesActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 101 is handled, and it must carry a parcelable
        // under "Data", because the !! throws otherwise.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val pendingEnquiry: EnquiryResponse.EnquiryDetails = data?.getParcelableExtra("Data")!!
            // Copies the pending list and puts the new item first, so [A, B] becomes [P, A, B],
            // then assigns the copy back.
            var list = ArrayList<EnquiryResponse.EnquiryDetails>(mEnquiries.pendingEnquiries)
            list.add(0,pendingEnquiry)
            mEnquiries.pendingEnquiries = list
            mSectionsPagerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * Position 0 gets pending enquiries, and every other position gets completed ones. Each
         * page receives its own copy of the list under the key "List".
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            val fragment = EnquiriesListFragment()
            val bundle = Bundle()
            if(position == 0){
                bundle.putParcelableArrayList("List",ArrayList(mEnquiries.pendingEnquiries))
            }else{
                bundle.putParcelableArrayList("List",ArrayList(mEnquiries!!.completedEnquiries))
            }
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Fixed at two, matching the pending and completed pages.
         */
        override fun getCount(): Int {
            // Show 2 total pages.
            return 2
        }

        /**
         * Marks every page as changed, so notifyDataSetChanged destroys and rebuilds each fragment
         * through getItem. This is how fresh lists reach pages that only copied their list when
         * created.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }
}
