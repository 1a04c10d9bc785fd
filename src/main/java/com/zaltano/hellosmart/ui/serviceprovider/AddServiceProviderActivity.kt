/*
 * Hosts a three-page wizard for adding a service provider: a pager that cannot be swiped shows the
 * info, offered-services and payment pages, and the pages move it forward and back themselves with
 * setCurrentItem. Every page writes its fields into the one serviceProviderData object made in
 * onCreate. The payment page ends by calling addServiceProvider, which adds the stored user id and
 * access token and sends the whole object to the server. Back on the first page closes at once; on
 * a later page it first asks whether to discard the entry.
 */
package com.zaltano.hellosmart.ui.serviceprovider

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.ServiceProviderData
import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper

class AddServiceProviderActivity : AppCompatActivity() {

    private lateinit var mPreferences: SharedPreferences
    lateinit var pager: ViewPager
    lateinit var serviceProviderData: ServiceProviderData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_service_provider)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = "Add Service Provider"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mPreferences = PreferenceHelper.customPrefs(this)
        serviceProviderData= ServiceProviderData()
        // The field is typed as ViewPager, but the layout view is a NonSwipeableViewPager, so only
        // code can change the page.
        pager = findViewById<NonSwipeableViewPager>(R.id.viewPager)
        pager.adapter = SectionsPagerAdapter(supportFragmentManager)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {

            // Any position other than 1 or 2 gets the info page; getCount keeps positions within 0
            // to 2.
            var fragment: Fragment = ServiceProviderInfoFragment()
            when (position) {
                0 -> {
                    fragment = ServiceProviderInfoFragment()
                }
                1 -> {
                    fragment = OfferedServicesFragment()
                }
                2 -> {
                    fragment =PaymentFragment()
                }
            }
            return fragment
        }
        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged
            // and recreate it.
            return PagerAdapter.POSITION_NONE
        }

        override fun getCount(): Int {
            return 3
        }

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The home item goes through onBackPressed, and the return value still comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun exitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Discard Changes")
        builder.setMessage("Are you sure, you want to discard changes?")
        // Keep Editing only closes the dialog; only Discard finishes the activity and drops the
        // entered data.
        builder.setPositiveButton("Keep Editing") { dialog, which ->
            dialog.dismiss()
        }
        builder.setNegativeButton("Discard") { dialog, which ->
            finish()
        }
        builder.show()
    }

    override fun onBackPressed() {
        if (pager.currentItem > 0) {
            exitDialog()
        } else {
            finish()
        }
    }
    fun addServiceProvider(){
        // The fallback "" + null is the string "null", so a missing id or token is sent as that
        // text.
        val  employeeId= mPreferences.getString(Key.USERID,"" + null)
        val accessToken= mPreferences.getString(Key.USER_ACCESS_TOKEN,"" + null)
        serviceProviderData.employeeId=employeeId
        serviceProviderData.accessToken=accessToken
        val loader = getProgessLoader("Adding Service Provider...")
        loader.show()
        RemoteDataSource.addServiceProvider(serviceProviderData,object : Callbacks.ServiceProviderCallback {
            override fun onSuccess(response: ServicesResponse?) {
                toast("" + response?.responseMessage)
                loader.dismiss()
                // The second argument is ignoreCase = false, so only an exact "SUCCESS" closes the
                // activity; a null response or any other class shows the message and keeps the
                // wizard open for another try.
                if(response?.responseClass.equals("SUCCESS",false)) {
                    this@AddServiceProviderActivity.finish()
                }
            }
            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                toast("Error occurred while logout Please try again")
            }
        })

    }

}
