/*
 * Drives the dashboard's navigation drawer through the AppTest helpers. Each test signs in, taps
 * drawer items with openDrawerItem, and then checks one of three things: the activity the
 * dashboard starts next, the title and URL shown by the web view, or the fragment left in
 * contentView. visibleItems and loadedUrl read the menu and the web view's last load. The tests
 * cover the header's user details, the items hidden from a provider, the role's own help page, the
 * About Us card and its buttons, replies that arrive after their screen is gone, and logout.
 */
package com.zaltano.hellosmart

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.zaltano.hellosmart.backend.Store
import com.zaltano.hellosmart.ui.contacts.AddContactActivity
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.dashboard.DashboardFragment
import com.zaltano.hellosmart.ui.enquiries.EnqiriesSummaryActivity
import com.zaltano.hellosmart.ui.enquiries.EnquiriesActivity
import com.zaltano.hellosmart.ui.feedback.FeedbackActivity
import com.zaltano.hellosmart.ui.onboarding.ForgotPasswordActivity
import com.zaltano.hellosmart.ui.onboarding.LoginActivity
import com.zaltano.hellosmart.ui.onboarding.MyProfileActivity
import com.zaltano.hellosmart.ui.onboarding.SplashScreenActivity
import com.zaltano.hellosmart.ui.serviceprovider.AddServiceProviderActivity
import com.zaltano.hellosmart.ui.serviceprovider.ServiceProviderAvailabilityActivity
import com.zaltano.hellosmart.utils.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The dashboard drawer: header, role menu, jobs 19 to 21. */
class DrawerTest : AppTest() {

    /**
     * Ids of the menu items now visible, in menu order, so two roles' menus can be compared as
     * plain lists.
     */
    private fun DashboardActivity.visibleItems(): List<Int> {
        val menu = view<NavigationView>(R.id.nav_view).menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    /**
     * Robolectric's record of the last URL handed to the dashboard's WebView, which is what
     * WebViewFragment loads from its Url argument.
     */
    private fun DashboardActivity.loadedUrl(): String? =
        shadowOf(findViewById<WebView>(R.id.webViewFragment)).lastLoadedUrl

    @Test
    fun headerAndMenuOpenEveryScreen() {
        val dashboard = signInEmployee()
        val header = dashboard.view<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Esha Employee", header.findViewById<TextView>(R.id.tvNavHeaderUserName).text.toString())
        assertEquals(EMPLOYEE_EMAIL, header.findViewById<TextView>(R.id.tvNavHeaderEmail).text.toString())
        assertEquals("Employee", header.findViewById<TextView>(R.id.tvNavHeaderRoleName).text.toString())
        tap(header)
        // next also takes the profile intent off the started-activity queue, so the loop below
        // sees only the starts its own items cause.
        next(dashboard, MyProfileActivity::class.java)

        mapOf(
            R.id.nav_my_profile to MyProfileActivity::class.java,
            R.id.nav_enquiries to EnquiriesActivity::class.java,
            R.id.nav_feedback to FeedbackActivity::class.java,
            R.id.nav_add_provider to AddServiceProviderActivity::class.java,
            R.id.nav_change_password to ForgotPasswordActivity::class.java,
            R.id.nav_service_provider_availability to ServiceProviderAvailabilityActivity::class.java,
            R.id.nav_emg_contact to AddContactActivity::class.java,
            R.id.nav_enquiries_summary to EnqiriesSummaryActivity::class.java
        ).forEach { (item, screen) ->
            dashboard.openDrawerItem(item)
            // nextStartedActivity removes the intent it returns, so each pass checks only the
            // start caused by that pass's item.
            assertEquals(screen.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        }
        // Privacy policy starts no activity; it is shown inside the dashboard, so the title and
        // the web view's URL are checked instead.
        dashboard.openDrawerItem(R.id.nav_privacy_policy)
        assertEquals("Privacy Policy", dashboard.supportActionBar!!.title)
        assertEquals("http://www.portal.example/privacy_policy", dashboard.loadedUrl())
        // Home puts DashboardFragment back in contentView in place of the web view.
        dashboard.openDrawerItem(R.id.nav_home)
        assertTrue(dashboard.supportFragmentManager.findFragmentById(R.id.contentView) is DashboardFragment)
    }

    @Test
    fun providerMenuAndHelpFollowTheRole() {
        val employee = signInEmployee()
        val all = employee.visibleItems()
        employee.openDrawerItem(R.id.nav_help)
        assertEquals("Help", employee.supportActionBar!!.title)
        assertEquals("http://portal.example/help/employee", employee.loadedUrl())

        // Clears the employee's stored session so that signing in again as a provider starts from
        // empty preferences.
        prefs.edit().clear().apply()
        val provider = signInProvider()
        val hidden = listOf(R.id.nav_add_provider, R.id.nav_enquiries_summary, R.id.nav_emg_contact,
            R.id.nav_service_provider_availability)
        assertTrue(all.containsAll(hidden))
        // List subtraction keeps order, so this checks that the provider's menu is the employee's
        // with exactly the four employee-only items taken out.
        assertEquals(all - hidden, provider.visibleItems())
        provider.openDrawerItem(R.id.nav_help)
        assertEquals("http://portal.example/help/service-provider", provider.loadedUrl())
    }

    @Test
    fun aboutUsShowsTheCompanyAndItsContacts() {
        // The system creates the image loader's provider from the manifest when the app starts.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val dashboard = signInProvider()
        dashboard.openDrawerItem(R.id.nav_about_us)
        assertEquals("About Us", dashboard.supportActionBar!!.title)
        // The card fills in only after the About Us reply arrives, so the test polls the company
        // name.
        waitUntil("the company card") { dashboard.textOf(R.id.txtCompanyName) == "Example Home Services Office" }
        assertEquals("Trusted help for every home", dashboard.textOf(R.id.txtCompanyPunchline))
        // The image loader hands over finished images in timed batches, so the clock has to move.
        waitUntil("both logos from the backend") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            listOf(R.id.ivCompanyLogo, R.id.ivCompanyMap).all {
                // Both views must hold a PicassoDrawable, the drawable Picasso sets when it
                // delivers a loaded image.
                dashboard.view<ImageView>(it).drawable?.javaClass?.simpleName == "PicassoDrawable"
            }
        }
        dashboard.tap(R.id.btnCompanyNumber)
        // The number button uses ACTION_DIAL, which only fills in the dialer and places no call.
        val dial = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel://02087654321", dial.dataString)
        dashboard.tap(R.id.btnCompanyEmail)
        val mail = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("mailto:providers@office.example", mail.dataString)
        dashboard.tap(R.id.btnCompanyWeb)
        assertEquals("http://www.office.example", shadowOf(dashboard).nextStartedActivity.dataString)
    }

    @Test
    fun leavingAScreenBeforeItsReplyArrivesIsSafe() {
        val dashboard = signInEmployee()
        // The backend holds its replies until the block ends; by then both screens have been left.
        synchronized(Store) {
            dashboard.openDrawerItem(R.id.nav_home)
            dashboard.openDrawerItem(R.id.nav_about_us)
            dashboard.openDrawerItem(R.id.nav_privacy_policy)
        }
        // Once the lock is released, the held replies reach screens that were already replaced,
        // and the wait ends when every loader they opened has been dismissed.
        waitUntil("the late replies") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // The last choice still owns the title, so the late About Us reply did not take the screen
        // back.
        assertEquals("Privacy Policy", dashboard.supportActionBar!!.title)
    }

    @Test
    fun logoutAsksThenEndsTheSession() {
        val dashboard = signInEmployee()
        // Kept so the test can check later that logout also ended the session in the backend.
        val token = prefs.getString(Key.USER_ACCESS_TOKEN, null)!!
        dashboard.openDrawerItem(R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling the confirmation leaves the login flag in preferences.
        assertTrue(prefs.getBoolean(Key.ISLOGGEDIN, false))

        dashboard.openDrawerItem(R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming returns to LoginActivity, removes the flag rather than setting it false, and
        // drops the token from the backend's sessions.
        next(dashboard, LoginActivity::class.java)
        assertFalse(prefs.contains(Key.ISLOGGEDIN))
        assertFalse(synchronized(Store) { Store.sessions.containsKey(token) })

        // With no session stored, the splash screen goes to login once the main looper has been
        // moved three seconds ahead.
        val splash = start(SplashScreenActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        next(splash, LoginActivity::class.java)
    }
}
