/*
 * Runs the main screen after login: a navigation drawer whose entries either swap fragments into
 * the contentView container or start other activities, plus a logout flow. onCreate must set
 * mPreferences before onNavigationItemSelected or the logout dialog read it, and it fills the
 * drawer header from the stored profile and hides entries for the service-provider role.
 * drawerToggle(enable) lets hosted screens switch the toolbar between the drawer indicator and an
 * up arrow that pops the fragment back stack. Logout asks for confirmation, sends the stored user
 * id and token to the remote logout, and only on a SUCCESS reply clears the custom preferences and
 * returns to login.
 */
package com.zaltano.hellosmart.ui.dashboard

import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.contacts.AddContactActivity
import com.zaltano.hellosmart.ui.enquiries.EnqiriesSummaryActivity
import com.zaltano.hellosmart.ui.enquiries.EnquiriesActivity
import com.zaltano.hellosmart.ui.feedback.FeedbackActivity
import com.zaltano.hellosmart.ui.onboarding.ForgotPasswordActivity
import com.zaltano.hellosmart.ui.onboarding.LoginActivity
import com.zaltano.hellosmart.ui.onboarding.MyProfileActivity
import com.zaltano.hellosmart.ui.serviceprovider.AddServiceProviderActivity
import com.zaltano.hellosmart.ui.serviceprovider.ServiceProviderAvailabilityActivity
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.toast
import kotlinx.android.synthetic.main.activity_dashboard.*

class DashboardActivity : AppCompatActivity(),  NavigationView.OnNavigationItemSelectedListener {
    // Built in onCreate and reused by drawerToggle(enable); being lateinit, touching it before
    // onCreate throws.
    lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var mPreferences : SharedPreferences
    // Keeps drawerToggle(false) from installing the up-arrow listener again on repeated calls;
    // reset to false once the drawer is re-enabled.
    var mToolBarNavigationListenerIsRegistered = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        setSupportActionBar(toolbar)
        mPreferences = PreferenceHelper.customPrefs(this)

        // No addToBackStack, so DashboardFragment is the root content; commitAllowingStateLoss
        // commits even after state is saved instead of throwing, at the cost of losing this change
        // on restore.
        supportFragmentManager.beginTransaction().replace(R.id.contentView, DashboardFragment()).commitAllowingStateLoss()

        drawerToggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        drawer_layout.addDrawerListener(drawerToggle)
        // Must follow addDrawerListener so the indicator matches the drawer's current open or
        // closed state.
        drawerToggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // Header view 0 is the first drawer header; tapping anywhere on it opens the profile
        // screen.
        nav_view.getHeaderView(0).setOnClickListener {
            callTo(MyProfileActivity::class.java)
        }

        // The default ""+null is the four-letter string "null", so a missing key shows the word
        // null in the header rather than a blank.
        var fullName = mPreferences.getString(Key.FULL_NAME, ""+null)
        var email = mPreferences.getString(Key.EMAIL, ""+null)
        var roleName = mPreferences.getString(Key.ROLE_NAME, ""+null)
        // A missing role id also becomes "null", which never matches the service-provider
        // constant, so that user keeps every menu entry.
        var roleId = mPreferences.getString(Key.ROLEID, ""+null)

        nav_view.getHeaderView(0).findViewById<TextView>(R.id.tvNavHeaderUserName).text = fullName
        nav_view.getHeaderView(0).findViewById<TextView>(R.id.tvNavHeaderEmail).text = email
        nav_view.getHeaderView(0).findViewById<TextView>(R.id.tvNavHeaderRoleName).text = roleName

        // Role id 5 (service provider) does not see these menu entries
        if(roleId == Const.ROLE_ID_SERVICE_PROVIDER){
            nav_view.menu.findItem(R.id.nav_add_provider).isVisible = false
            nav_view.menu.findItem(R.id.nav_enquiries_summary).isVisible = false
            nav_view.menu.findItem(R.id.nav_emg_contact).isVisible = false
            nav_view.menu.findItem(R.id.nav_service_provider_availability).isVisible = false
        }
    }

    // true unlocks the drawer and restores the hamburger with no toolbar listener; false locks the
    // drawer shut and shows an up arrow that pops the fragment back stack.
    fun drawerToggle(enable: Boolean) {

        if (enable) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            drawerToggle.setDrawerIndicatorEnabled(true)
            drawerToggle.setToolbarNavigationClickListener(null)
            mToolBarNavigationListenerIsRegistered = false
        } else {
            // LOCKED_CLOSED also stops the drawer from being swiped open while the up arrow is
            // shown.
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerToggle.setDrawerIndicatorEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            if (!mToolBarNavigationListenerIsRegistered) {
                drawerToggle.setToolbarNavigationClickListener {
                    // popBackStack is asynchronous and does nothing when the fragment back stack
                    // is empty.
                    supportFragmentManager.popBackStack()
                }
                mToolBarNavigationListenerIsRegistered = true
            }
        }
    }

    // Back first closes an open drawer; only with the drawer closed does it fall through to the
    // default behaviour.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Read on every selection, so it follows whatever the preferences hold at that moment.
        var roleId = mPreferences.getString(Key.ROLEID, ""+null)

        when (item.itemId) {
            R.id.nav_my_profile -> {
                callTo(MyProfileActivity::class.java)
            }
            R.id.nav_enquiries -> {
                callTo(EnquiriesActivity::class.java)
            }

            R.id.nav_feedback -> {
               callTo(FeedbackActivity::class.java)
            }
            R.id.nav_add_provider -> {
                callTo(AddServiceProviderActivity::class.java)
            }
            R.id.nav_change_password -> {
              callTo(ForgotPasswordActivity::class.java)
            }
            R.id.nav_service_provider_availability -> {
                callTo(ServiceProviderAvailabilityActivity::class.java)
            }

            R.id.nav_about_us -> {
                // In-place screens replace the content without a back-stack entry, and the toolbar
                // title is set by hand to match.
                supportFragmentManager.beginTransaction().replace(R.id.contentView,
                    AboutFragment()
                ).commitAllowingStateLoss()

                supportActionBar?.title = "About Us"
            }

            R.id.nav_privacy_policy -> {

                val fragment = WebViewFragment()
                val bundle = Bundle()
                // WebViewFragment receives its page through the "Url" argument key.
                bundle.putString("Url", "http://www.portal.example/privacy_policy")
                fragment.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.contentView,
                    fragment
                    ).commitAllowingStateLoss()

                supportActionBar?.title = "Privacy Policy"
            }

            R.id.nav_emg_contact-> {

               callTo(AddContactActivity::class.java)


            }
            R.id.nav_enquiries_summary-> {

                callTo(EnqiriesSummaryActivity::class.java)

            }
            R.id.nav_help -> {

                val fragment = WebViewFragment()
                val bundle = Bundle()
                // Service providers get their own help page; every other role, including a missing
                // "null" role, gets the employee page.
                if(roleId == Const.ROLE_ID_SERVICE_PROVIDER){
                    bundle.putString("Url", "http://portal.example/help/service-provider")
                }else{
                    bundle.putString("Url", "http://portal.example/help/employee")
                }

                fragment.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.contentView,
                    fragment
                ).commitAllowingStateLoss()

                supportActionBar?.title = "Help"

            }

            R.id.nav_logout -> {

                // Logout waits for confirmation in the dialog; nothing is cleared here.
                exitDialog()

            }

            R.id.nav_home -> {

                supportFragmentManager.beginTransaction().replace(R.id.contentView,
                    DashboardFragment()
                ).commitAllowingStateLoss()
                supportActionBar?.title = "Dashboard"
            }

        }
        // Runs for every id, including ones not matched above; returning true marks the tapped
        // item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return  true
    }

    private fun exitDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Log Out")
        builder.setMessage("Are you sure, you want to logout?")
        builder.setPositiveButton("YES") {
                dialog, _ ->
            dialog.dismiss()
            // The loader stays up until one of the two callbacks dismisses it.
            val loader = getProgessLoader("Logging Out...")
            loader.show()

            // Missing values are sent as the literal string "null" rather than being rejected
            // before the request.
            var userId = mPreferences.getString(Key.USERID, ""+null)
            var accessToken = mPreferences.getString(Key.USER_ACCESS_TOKEN, ""+null)

            var baseParam = BaseParam(userId,
                accessToken
            )

            RemoteDataSource.doLogout(baseParam, object : Callbacks.LoginCallback{
                override fun onSuccess(loginResponse: LoginResponse?) {
                    loader.dismiss()
                    // The server message is toasted whatever the outcome; with a null response it
                    // shows "null".
                    this@DashboardActivity.toast("${loginResponse?.responseMessage}")
                   // Kotlin's equals on a nullable String returns false for null, so a null
                   // response or any other class leaves the user logged in.
                   if(loginResponse?.responseClass.equals("SUCCESS")){
                       // Preferences are cleared before the login screen starts, and finish
                       // removes this activity so back does not return to the dashboard.
                       PreferenceHelper.customPrefs(this@DashboardActivity).edit().clear().apply()
                       this@DashboardActivity.callTo(LoginActivity::class.java)
                       finish()
                   }
                }

                // On failure nothing is cleared; the user stays logged in and may retry.
                override fun onFailure(throwable: Throwable?) {
                    loader.dismiss()
                    this@DashboardActivity.toast("Error occurred while logout Please try again")
                }
            })
        }
        // Cancel adds no action beyond the dialog's own dismissal.
        builder.setNegativeButton("CANCEL") { dialog, _ ->
        }
        builder.show()
    }
}
