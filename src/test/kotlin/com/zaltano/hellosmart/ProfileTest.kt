/*
 * Drives the My Profile screen and its offered-services page for an employee and for the provider,
 * record 2 in Store, then checks what reaches the Store and preferences. Tests change the
 * provider's seed record before signing in to pick the starting state: unverified, incomplete or
 * without services. loaded waits until the profile has arrived, using its UIN, and servicesPage
 * opens the services fragment and waits for its cities. rows reads the checkboxes of the list as
 * laid out, so each call idles the looper first.
 */
package com.zaltano.hellosmart

import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.zaltano.hellosmart.backend.Store
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.onboarding.LoginActivity
import com.zaltano.hellosmart.ui.onboarding.MyProfileActivity
import com.zaltano.hellosmart.utils.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 9, and the rules it rests on. */
class ProfileTest : AppTest() {

    /**
     * A getter, so each use fetches the current record from Store; += and indexed sets write
     * straight into the server's data.
     */
    private val provider get() = Store.users["2"]!!


    /**
     * The UIN appears only once the server's profile reply is shown; idling afterwards lets queued
     * spinner and layout work finish before the fields are read.
     */
    private fun loaded(profile: MyProfileActivity, uin: String): MyProfileActivity {
        waitUntil("the profile") { profile.textOf(R.id.txtUIN) == uin }
        shadowOf(Looper.getMainLooper()).idle()
        return profile
    }

    /** Logs the provider in; with an incomplete profile the login opens My Profile. */
    private fun providerLogsInToProfile(): MyProfileActivity {
        val login = start(LoginActivity::class.java)
        login.type(R.id.edtEmail, PROVIDER_EMAIL)
        login.type(R.id.edtPassword, PROVIDER_PASSWORD)
        login.tap(R.id.btnLogin)
        // HSP0002 is the provider's UIN.
        return loaded(next(login, MyProfileActivity::class.java), "HSP0002")
    }

    /** Taps "Select Services" and returns the offered-services page once its cities are in. */
    private fun servicesPage(profile: MyProfileActivity): View {
        profile.tap(R.id.btnProfileUpdate)
        // The services page is the fragment placed in container_layout; its view holds the service
        // spinners and list.
        val page = profile.supportFragmentManager.findFragmentById(R.id.container_layout)!!.view!!
        // More than one entry means the cities loaded beyond the -SELECT- placeholder.
        waitUntil("the cities") { page.findViewById<Spinner>(R.id.citySpinner).count > 1 }
        return page
    }

    /**
     * Only children laid out by the ListView are returned, so idling first makes newly loaded rows
     * visible.
     */
    private fun rows(page: View): List<CheckBox> {
        val list = page.findViewById<ListView>(R.id.offeredServicesList)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<CheckBox>(R.id.cbService) }
    }

    /**
     * Opens the profile from the drawer header, checks an employee's locked and hidden fields,
     * then saves two edits to the server.
     */
    @Test
    fun employeeLoadsAndUpdatesProfile() {
        val dashboard = signInEmployee()
        tap(dashboard.view<NavigationView>(R.id.nav_view).getHeaderView(0))
        val profile = loaded(next(dashboard, MyProfileActivity::class.java), "HSE0001")
        assertEquals("Esha Employee", profile.textOf(R.id.edtMyProfileFullName))
        assertEquals(View.GONE, profile.view<View>(R.id.layoutFirm).visibility)
        assertEquals(EMPLOYEE_EMAIL, profile.textOf(R.id.edtProfileEmail))
        assertEquals("9000000001", profile.textOf(R.id.edtMobileNumber))
        // Email and mobile are read-only; the mobile is changed through the Change button instead.
        assertFalse(profile.view<View>(R.id.edtMobileNumber).isFocusable || profile.view<View>(R.id.edtProfileEmail).isFocusable)
        assertEquals("Change", profile.textOf(R.id.btnVerifyMobile))
        assertEquals("12 Example Road", profile.textOf(R.id.edtProfileAddress))
        assertEquals("Near the park", profile.textOf(R.id.edtLandmark))
        assertEquals("Pune", profile.view<Spinner>(R.id.citySpinner).selectedItem.toString())
        assertEquals("Kothrud", profile.view<Spinner>(R.id.areaSpinner).selectedItem.toString())
        assertEquals("411038", profile.textOf(R.id.edtPinCode))
        // A verified employee's address place is locked.
        assertFalse(profile.view<View>(R.id.citySpinner).isEnabled || profile.view<View>(R.id.edtPinCode).isEnabled)
        // The package section is shown only to providers.
        assertEquals(View.GONE, profile.view<View>(R.id.pkgLayout).visibility)

        profile.type(R.id.edtProfileAddress, "99 New Street")
        profile.type(R.id.edtAlternateNumber, "9000000099")
        profile.tap(R.id.btnProfileUpdate)
        next(profile, DashboardActivity::class.java)
        assertEquals("Profile updated successfully.", toast())
        // A successful update records the profile as complete in preferences.
        assertEquals("1", prefs.getString(Key.IS_PROFILE_COMPLETE, null))
        assertEquals("99 New Street", Store.users["1"]!!["address"])
        assertEquals("9000000099", Store.users["1"]!!["alternateMobile"])
    }

    /**
     * The provider picks a city, an area and two services, and a later visit shows only the saved
     * services.
     */
    @Test
    fun providerCompletesProfileWithServicesOfAnArea() {
        // Clearing these fields makes the profile incomplete, so login opens My Profile with
        // Select Services as the button.
        provider += mapOf("isProfileCompleted" to "0", "isProfileVerified" to "0", "serviceIds" to "",
            "serviceCityId" to "", "serviceAreaId" to "", "servicePincode" to "")
        val profile = providerLogsInToProfile()
        assertEquals("Prakash Home Repairs", profile.textOf(R.id.edtMyProfilefirmName))
        assertEquals(View.VISIBLE, profile.view<View>(R.id.pkgLayout).visibility)
        assertEquals("Silver", profile.textOf(R.id.txtPackageName))
        assertEquals(provider["packageExpiryDate"], profile.textOf(R.id.txtPackageEndDate))
        assertEquals("Select Services", profile.textOf(R.id.btnProfileUpdate))

        val page = servicesPage(profile)
        // The profile form is hidden while the services page is shown.
        assertEquals(View.GONE, profile.view<View>(R.id.myProfileLayout).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.btnUpdate).visibility)
        // City 1 with area 3 is Hadapsar, which fills pin code 411028.
        page.findViewById<Spinner>(R.id.citySpinner).pick(1)
        page.findViewById<Spinner>(R.id.areaSpinner).pick(3)
        assertEquals("411028", page.findViewById<TextView>(R.id.edtPinCode).text.toString())
        waitUntil("Hadapsar's services") { rows(page).isNotEmpty() }
        assertEquals(listOf("Plumbing", "Electrical", "Painting"), rows(page).map { it.text.toString() })
        // Checks every row except Plumbing, so Electrical and Painting are saved, as ids 2 and 4.
        rows(page).filter { it.text.toString() != "Plumbing" }.forEach { tap(it) }
        tap(page.findViewById(R.id.btnUpdate))
        val dashboard = next(profile, DashboardActivity::class.java)
        assertEquals("2,4", provider["serviceIds"])
        assertEquals("Hadapsar", provider["serviceAreaName"])
        assertEquals("411028", provider["servicePincode"])
        assertEquals("1", provider["isProfileCompleted"])

        // A fresh load preselects the saved area and lists only the saved services, checked.
        dashboard.openDrawerItem(R.id.nav_my_profile)
        val again = servicesPage(loaded(next(dashboard, MyProfileActivity::class.java), "HSP0002"))
        waitUntil("the saved services") { rows(again).isNotEmpty() }
        assertEquals("Hadapsar", again.findViewById<Spinner>(R.id.areaSpinner).selectedItem.toString())
        assertEquals(listOf("Electrical", "Painting"), rows(again).map { it.text.toString() })
        // Saved services come back already checked and still editable.
        assertTrue(rows(again).all { it.isChecked && it.isEnabled })
    }

    /**
     * Fixes one field per tap and checks that each failure names only the first invalid field,
     * with nothing saved before the services step.
     */
    @Test
    fun profileChecksFieldsInOrder() {
        // Blanking the address and marking the profile and mobile unverified leaves the city on
        // its placeholder and the Verify button shown.
        provider += mapOf("isProfileVerified" to "0", "isMobileNumberVerified" to "0", "address" to "",
            "cityId" to "", "areaId" to "", "landmark" to "", "pincode" to "")
        signInProvider()
        val profile = loaded(start(MyProfileActivity::class.java), "HSP0002")
        assertEquals("Verify", profile.textOf(R.id.btnVerifyMobile))
        assertEquals("Mobile number is not verified.", profile.errorOf(R.id.layoutMobileNumber))
        assertEquals("-SELECT-", profile.view<Spinner>(R.id.citySpinner).selectedItem.toString())
        // Taps Update and returns the error now shown on the given field.
        fun errorAfterUpdate(id: Int): String? {
            profile.tap(R.id.btnProfileUpdate)
            return profile.errorOf(id)
        }
        // A name of only a space counts as empty.
        profile.type(R.id.edtMyProfileFullName, " ")
        assertEquals("Please enter your full name.", errorAfterUpdate(R.id.layoutFullName))
        profile.type(R.id.edtMyProfileFullName, "Prakash P")
        profile.type(R.id.edtMyProfilefirmName, "")
        assertEquals("Please enter your firm name.", errorAfterUpdate(R.id.layoutfirmName))
        profile.type(R.id.edtMyProfilefirmName, "Prakash Repairs")
        profile.type(R.id.edtProfileEmail, "provider@")
        assertEquals("Please enter valid email address.", errorAfterUpdate(R.id.layoutEmail))
        profile.type(R.id.edtProfileEmail, PROVIDER_EMAIL)
        // Nine digits are not a valid mobile.
        profile.type(R.id.edtMobileNumber, "900000000")
        assertEquals("Please enter valid mobile number.", errorAfterUpdate(R.id.layoutMobileNumber))
        profile.type(R.id.edtMobileNumber, PROVIDER_MOBILE)
        profile.type(R.id.edtAlternateNumber, "90000-0001")
        assertEquals("Please enter valid mobile number.", errorAfterUpdate(R.id.layoutAlternateNumber))
        // An empty alternate number passes, so the next check moves on to the address.
        profile.type(R.id.edtAlternateNumber, "")
        assertEquals("Please enter your address.", errorAfterUpdate(R.id.layoutAddress))
        profile.type(R.id.edtProfileAddress, "7 Hill Road")
        assertEquals("Please enter your city name.", errorAfterUpdate(R.id.txtSpinnerErrorLabelCity))
        profile.view<Spinner>(R.id.citySpinner).pick(1)
        assertEquals("Please enter your area name.", errorAfterUpdate(R.id.txtSpinnerErrorLabelArea))
        profile.view<Spinner>(R.id.areaSpinner).pick(2)
        assertEquals("Please enter your landmark.", errorAfterUpdate(R.id.layoutLandmark))
        profile.type(R.id.edtLandmark, "Near the lake")
        // Five digits are not a valid pin code.
        profile.type(R.id.edtPinCode, "41104")
        assertEquals("Please enter valid pincode.", errorAfterUpdate(R.id.layoutPincode))
        profile.type(R.id.edtPinCode, "411045")
        // With every field valid, Update opens the services page instead of saving.
        servicesPage(profile)
        // The address typed above has not reached the server, since only the services page saves.
        assertEquals("", provider["address"])
    }

    /**
     * The -SELECT- placeholders clear the dependent area and pin code on the profile, and clear
     * the service area and city on the services page.
     */
    @Test
    fun cityAndAreaPlaceholdersClearTheChoice() {
        // Only an unverified provider can edit the city.
        provider["isProfileVerified"] = "0"
        signInProvider()
        val profile = loaded(start(MyProfileActivity::class.java), "HSP0002")
        val city = profile.view<Spinner>(R.id.citySpinner)
        val area = profile.view<Spinner>(R.id.areaSpinner)
        // A new city lists its own areas behind the placeholder, and the pin code waits for an area.
        city.pick(2)
        // City 2 lists Andheri and Dadar behind the placeholder, which is selected.
        assertEquals(listOf("-SELECT-", "Andheri", "Dadar"), (0 until area.count).map { area.getItemAtPosition(it).toString() })
        assertEquals(0, area.selectedItemPosition)
        assertEquals("", profile.textOf(R.id.edtPinCode))
        assertEquals("Please select area name.", profile.textOf(R.id.txtSpinnerErrorLabelArea))
        area.pick(2)
        assertEquals("400014", profile.textOf(R.id.edtPinCode))
        assertEquals(View.INVISIBLE, profile.view<View>(R.id.txtSpinnerErrorLabelArea).visibility)
        // Returning the city to the placeholder also resets the area to its placeholder.
        city.pick(0)
        assertEquals("Please select city.", profile.textOf(R.id.txtSpinnerErrorLabelCity))
        assertEquals(0, area.selectedItemPosition)

        // On the services page the placeholders clear the service city and area.
        city.pick(1)
        area.pick(1)
        val page = servicesPage(profile)
        // The provider's saved services fill two rows before the placeholders are tested.
        waitUntil("the saved services") { rows(page).size == 2 }
        page.findViewById<Spinner>(R.id.areaSpinner).pick(0)
        assertEquals("", page.findViewById<TextView>(R.id.edtPinCode).text.toString())
        tap(page.findViewById(R.id.btnUpdate))
        assertEquals("Please enter your area name.", page.findViewById<TextView>(R.id.txtSpinnerErrorLabelArea).error)
        page.findViewById<Spinner>(R.id.citySpinner).pick(0)
        tap(page.findViewById(R.id.btnUpdate))
        assertEquals("Please enter your city name.", page.findViewById<TextView>(R.id.txtSpinnerErrorLabelCity).error)
        // Unchecks every checked row so that no service remains selected.
        rows(page).forEach { if (it.isChecked) tap(it) }
        tap(page.findViewById(R.id.btnUpdate))
        assertEquals("Please select at least one service", toast())
        // Every update above was refused, so the saved services and area are unchanged.
        assertEquals("1,3", provider["serviceIds"])
        assertEquals("1", provider["serviceAreaId"])
    }
}
