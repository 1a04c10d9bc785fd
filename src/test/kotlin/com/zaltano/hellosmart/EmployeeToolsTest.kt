/*
 * Walks an employee through three tools opened from the drawer: adding an emergency contact, the
 * add-provider wizard with its info, services and payment pages, and the provider availability
 * grid. fromDrawer signs in and opens a screen. Small View extensions fill and read fields under a
 * root view, page reaches a wizard page by its pager position, and laidOut lays out a list so that
 * its rows exist to be read. Each test fills forms as a user would and checks the field errors in
 * the order the screens raise them. It then checks which records the backend Store holds or lacks.
 */
package com.zaltano.hellosmart

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.zaltano.hellosmart.backend.Backend
import com.zaltano.hellosmart.backend.Store
import com.zaltano.hellosmart.ui.contacts.AddContactActivity
import com.zaltano.hellosmart.ui.enquiries.EnquiriesActivity
import com.zaltano.hellosmart.ui.serviceprovider.AddServiceProviderActivity
import com.zaltano.hellosmart.ui.serviceprovider.ServiceProviderAvailabilityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Jobs 16 to 18, for an employee: an emergency contact, a new service provider, provider availability. */
class EmployeeToolsTest : AppTest() {

    /**
     * Signs in as the employee, taps the drawer item and returns the screen created from the
     * intent the dashboard started.
     */
    private fun <T : Activity> fromDrawer(item: Int, cls: Class<T>): T {
        val dashboard = signInEmployee()
        dashboard.openDrawerItem(item)
        return next(dashboard, cls)
    }

    // Screens are read through a root view: the wizard's pages repeat ids, so each page is read alone.
    private val Activity.root: View get() = window.decorView
    private fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString().trim()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun View.labelError(id: Int) = findViewById<TextView>(id).error?.toString()
    private fun View.press(id: Int) = tap(findViewById(id))
    /**
     * Spinner lists come from backend replies after the screen opens, so this polls until the
     * adapter holds the given number of entries.
     */
    private fun View.loaded(id: Int, count: Int) = waitUntil("$count entries") { findViewById<Spinner>(id).adapter.count == count }
    /**
     * pick runs the main looper, so the spinner's selection listener has run by the time this
     * returns.
     */
    private fun View.choose(id: Int, position: Int) = findViewById<Spinner>(id).pick(position)

    /**
     * A RecyclerView adds its rows only during layout, so the view is measured and laid out at a
     * fixed 1080 by 1920 pixels before its children are listed.
     */
    private fun <T : ViewGroup> laidOut(view: T): List<View> {
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        view.measure(spec(1080), spec(1920))
        view.layout(0, 0, 1080, 1920)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * FragmentStatePagerAdapter.instantiateItem returns the fragment the pager already holds for
     * that position, so a page can be read even while another page is shown.
     */
    private fun page(wizard: AddServiceProviderActivity, position: Int): View {
        val pager = wizard.view<ViewPager>(R.id.viewPager)
        return ((pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, position) as Fragment).view!!
    }

    /**
     * No pincode is typed here; choosing the city and area is left to fill it.
     */
    private fun fillInfo(wizard: AddServiceProviderActivity) = page(wizard, 0).run {
        type(R.id.edtMyProfileFullName, "Nina Naik")
        type(R.id.edtMyProfileFirmName, "Naik Electricals")
        type(R.id.edtProfileEmail, "nina@office.example")
        type(R.id.edtMobileNumber, "9555555555")
        type(R.id.edtProfileAddress, "8 Hill Road")
        // The city list arrives from the backend, so it is awaited before anything is chosen.
        loaded(R.id.citySpinner, 3)
        choose(R.id.citySpinner, 1)
        choose(R.id.areaSpinner, 2)
    }

    /** The first page filled, the service offered in Pune, Baner: the payment page. */
    private fun toPayment(wizard: AddServiceProviderActivity, service: String): View {
        fillInfo(wizard)
        page(wizard, 0).press(R.id.btnNext)
        page(wizard, 1).run {
            loaded(R.id.citySpinner, 3)
            choose(R.id.citySpinner, 1)
            choose(R.id.areaSpinner, 2)
            val list = findViewById<ViewGroup>(R.id.offeredServicesList)
            // The area's services load after the area is chosen, so the list is laid out again on
            // each poll until four rows exist.
            waitUntil("Baner's services") { laidOut(list).size == 4 }
            // Ticks the one checkbox whose label matches the requested service.
            tap(laidOut(list).map { it.findViewById<CheckBox>(R.id.cbService) }.first { it.text == service })
            press(R.id.btnServicesNext)
        }
        // Pager index 2 shows that the services page accepted the choice and moved on to payment.
        assertEquals(2, wizard.view<ViewPager>(R.id.viewPager).currentItem)
        // The package spinner is loaded before the page is returned, so callers can choose at
        // once.
        return page(wizard, 2).apply { loaded(R.id.pkgSpinner, 4) }
    }

    /** Area, service, Submit: the grid's cells as caption:available. */
    private fun availability(screen: Activity, area: Int, service: Int): List<String> = screen.root.run {
        choose(R.id.areaSpinner, area)
        loaded(R.id.serviceSpinner, 5)
        choose(R.id.serviceSpinner, service)
        press(R.id.btnSubmit)
        // The grid's header shows only once the availability reply has been drawn.
        waitUntil("the grid") { shown(R.id.header) }
        // Joins each cell's caption and its tag, the tag telling whether that place is free; for
        // example, a taken place reads Occupied:false.
        laidOut(findViewById<RecyclerView>(R.id.rvAvailabilityGrid)).map { "${(it as TextView).text}:${it.tag}" }
    }

    @Test
    fun employeeAddsAnEmergencyContact() {
        val contact = fromDrawer(R.id.nav_emg_contact, AddContactActivity::class.java)
        assertEquals("Add Emergency Contact", contact.supportActionBar!!.title)
        contact.root.run {
            // Both spinners are awaited before either is chosen.
            loaded(R.id.categorySpinner, 5)
            loaded(R.id.citySpinner, 3)
            choose(R.id.categorySpinner, 2)
            choose(R.id.citySpinner, 1)
            type(R.id.edtOrganizationName, "Kothrud Police Station")
            type(R.id.edtMobileNumber, "9123456789")
            type(R.id.edtAddress, "Paud Road, Kothrud")
            press(R.id.btnSubmit)
        }
        // The screen finishes only after the backend accepts the contact.
        waitUntil("the screen to close") { contact.isFinishing }
        assertEquals("Emergency contact added.", toast())
        // single fails unless exactly one contact was stored.
        val stored = Store.contacts.single()
        // The stored category and city ids match the spinner positions chosen above, 2 and 1.
        assertEquals(listOf("2", "1", "Kothrud Police Station", "9123456789"),
            listOf(stored["categoryId"], stored["cityId"], stored["firmName"], stored["mobile"]))
    }

    @Test
    fun contactChecksRunInOrderAndNeedOneValidNumber() {
        val contact = fromDrawer(R.id.nav_emg_contact, AddContactActivity::class.java)
        contact.root.run {
            loaded(R.id.categorySpinner, 5)
            // Each Submit reports only the first unmet check, so the fields are filled in the
            // order they are checked.
            press(R.id.btnSubmit)
            assertEquals("Please select category.", text(R.id.txtSpinnerErrorLabelCategory))
            choose(R.id.categorySpinner, 1)
            press(R.id.btnSubmit)
            assertEquals("Please select city.", text(R.id.txtSpinnerErrorLabelCity))
            choose(R.id.citySpinner, 2)
            press(R.id.btnSubmit)
            assertEquals("Please enter organization or contact person name.", error(R.id.layoutOrgName))
            // Filling the person's name clears the name check too: either an organization or a
            // person will do.
            type(R.id.edtFullName, "Dr Rao")
            press(R.id.btnSubmit)
            assertEquals("Please enter landline or mobile number.", error(R.id.layoutLandline))
            // A landline is digits and spaces only; a mobile is ten digits.
            type(R.id.edtLandlineNumber, "020-2545")
            type(R.id.edtMobileNumber, "912345678")
            type(R.id.edtAlternateNumber, "+919123456789")
            press(R.id.btnSubmit)
            // None of the three numbers passes: the landline has a dash, the mobile has nine
            // digits, and the alternate has a country code, so the error stays.
            assertEquals("Please enter landline or mobile number.", error(R.id.layoutLandline))
            type(R.id.edtAlternateLandline, "020 2545 1100")
            press(R.id.btnSubmit)
            // The alternate landline alone passes the number check, which lets the nine-digit
            // mobile through on the device.
            assertTrue(error(R.id.layoutLandline).isNullOrEmpty())
            assertEquals("Please enter your address.", error(R.id.layoutAddress))

            // The server holds every number to its own rule: its message, and the screen stays open.
            type(R.id.edtAddress, "Karve Road")
            // Every check on the device now passes, so the request goes to the backend.
            press(R.id.btnSubmit)
        }
        waitUntil("the server's answer") { toast() != null }
        // The backend refuses the nine-digit mobile even though a landline is present, so nothing
        // is stored and the screen stays open.
        assertEquals("Please enter a valid 10-digit mobile.", toast())
        assertFalse(contact.isFinishing)
        assertTrue(Store.contacts.isEmpty())
    }

    @Test
    fun employeeAddsAServiceProviderWhoCanThenBeChosen() {
        val wizard = fromDrawer(R.id.nav_add_provider, AddServiceProviderActivity::class.java)
        fillInfo(wizard)
        // The pincode was never typed, so it was filled in from the chosen area.
        assertEquals("411045", page(wizard, 0).text(R.id.edtPinCode))
        page(wizard, 0).press(R.id.btnNext)
        // Prev returns the pager to the info page at index 0.
        page(wizard, 1).press(R.id.btnServicesPrev)
        assertEquals(0, wizard.view<ViewPager>(R.id.viewPager).currentItem)
        // toPayment types the same info values again before moving on, so the earlier fill does no
        // harm.
        toPayment(wizard, "Electrical").run {
            choose(R.id.pkgSpinner, 2)
            assertEquals("Duration: 6 Months", text(R.id.txtPkgDuration))
            type(R.id.edtAmount, "999")
            press(R.id.rbOnlineMode)
            type(R.id.edtTransactionNo, "TXN-42")
            press(R.id.btnSubmit)
        }
        waitUntil("the screen to close") { wizard.isFinishing }
        assertTrue(toast()!!.startsWith("Service provider Nina Naik"))
        val added = Store.userByEmail("nina@office.example")!!
        // The saved user has the provider role (roleId 5) and the service, area, pincode and
        // package chosen in the wizard.
        assertEquals(listOf("5", "2", "2", "411045", "2"),
            listOf(added["roleId"], added["serviceIds"], added["serviceAreaId"], added["servicePincode"], added["packageId"]))
        // The payment is stored in its own list, with the transaction number typed for the online
        // mode.
        assertEquals("TXN-42", Store.payments.last()["transactionNumber"])

        // A new EnquiriesActivity lists providers in its category spinner, and the new provider is
        // one of its three entries.
        val providers = start(EnquiriesActivity::class.java).view<Spinner>(R.id.categorySpinner)
        waitUntil("the providers") { providers.adapter.count == 3 }
        assertTrue((0 until 3).any { providers.adapter.getItem(it).toString() == "Nina Naik" })
        val screen = start(ServiceProviderAvailabilityActivity::class.java)
        screen.root.loaded(R.id.citySpinner, 3)
        screen.root.choose(R.id.citySpinner, 1)
        // Area 2 with service 2 now shows the new provider's place as occupied, followed by four
        // free places.
        assertEquals(listOf("Occupied:false") + List(4) { "Available:true" }, availability(screen, 2, 2))
    }

    @Test
    fun infoAndServicesPagesCheckTheirFieldsAndBackAsksBeforeDiscarding() {
        val wizard = fromDrawer(R.id.nav_add_provider, AddServiceProviderActivity::class.java)
        val info = page(wizard, 0)
        // Wrong values are typed first, so the email and the two numbers fail on their format
        // rather than on being empty.
        info.type(R.id.edtProfileEmail, "nina@")
        info.type(R.id.edtMobileNumber, "95555")
        info.type(R.id.edtAlternateNumber, "12345")
        val valid = "Please enter valid %s."
        listOf(
            Triple(R.id.layoutFullName, "Please enter service provider's full name.", R.id.edtMyProfileFullName to "Nina"),
            Triple(R.id.layoutFirmName, "Please enter service provider's firm name.", R.id.edtMyProfileFirmName to "Naik"),
            Triple(R.id.layoutEmail, valid.format("email address"), R.id.edtProfileEmail to "nina@office.example"),
            Triple(R.id.layoutMobileNumber, valid.format("mobile number"), R.id.edtMobileNumber to "9555555555"),
            Triple(R.id.layoutAlternateNumber, valid.format("mobile number"), R.id.edtAlternateNumber to ""),
            Triple(R.id.layoutAddress, "Please enter service provider's address.", R.id.edtProfileAddress to "8 Hill Road")
        ).forEach { (layout, message, fix) ->
            info.press(R.id.btnNext)
            // Each Next shows the message of the first field that fails, and its fix is typed
            // before the next pass; the alternate number is fixed by clearing it, so it may be
            // empty but not wrong.
            assertEquals(message, info.error(layout))
            info.type(fix.first, fix.second)
        }
        info.loaded(R.id.citySpinner, 3)
        info.press(R.id.btnNext)
        // The city check comes only after every text field passes, and its error goes to a label
        // beside the spinner.
        assertEquals("Please enter your city name.", info.labelError(R.id.txtSpinnerErrorLabelCity))
        info.choose(R.id.citySpinner, 1)
        info.press(R.id.btnNext)
        assertEquals("Please enter your area name.", info.labelError(R.id.txtSpinnerErrorLabelArea))
        info.choose(R.id.areaSpinner, 2)
        info.type(R.id.edtPinCode, "4110")
        info.press(R.id.btnNext)
        // A four-digit pincode is refused and the pager stays on the first page.
        assertEquals(valid.format("pincode"), info.error(R.id.layoutPincode))
        assertEquals(0, wizard.view<ViewPager>(R.id.viewPager).currentItem)
        info.type(R.id.edtPinCode, "411045")
        info.press(R.id.btnNext)
        page(wizard, 1).press(R.id.btnServicesNext)
        // An empty service choice is refused with a toast, not with a field error.
        assertEquals("Please select at least one service", toast())

        wizard.onBackPressed()
        assertEquals("Are you sure, you want to discard changes?", latestDialogMessage())
        // The positive button keeps the wizard open; the negative one below finishes it.
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertFalse(wizard.isFinishing)
        wizard.onBackPressed()
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(wizard.isFinishing)
        // Discarding the wizard sends nothing to the backend.
        assertNull(Store.userByEmail("nina@office.example"))
    }

    @Test
    fun paymentChecksFollowTheModeAndAFreePackageNeedsNone() {
        val wizard = fromDrawer(R.id.nav_add_provider, AddServiceProviderActivity::class.java)
        toPayment(wizard, "Plumbing").run {
            // Presses Submit and expects the message on the given layout, the next check the
            // payment page makes.
            fun check(message: String, layout: Int) {
                press(R.id.btnSubmit)
                assertEquals(message, error(layout))
            }
            press(R.id.btnSubmit)
            // With no package chosen, the error goes to the label beside the spinner.
            assertEquals("Please select package.", text(R.id.txtSpinnerErrorLabel))
            choose(R.id.pkgSpinner, 3)
            // The package at position 3 is paid, so the payment fields appear.
            assertTrue(shown(R.id.layout_payment_details))
            check("Please enter the amount.", R.id.layoutAmount)
            type(R.id.edtAmount, "1799")
            press(R.id.rbOnlineMode)
            check("Please enter transaction number.", R.id.layoutTransaction)
            // Cheque mode hides the transaction field and asks for cheque details instead.
            press(R.id.rbChequeMode)
            assertFalse(shown(R.id.layoutTransaction))
            check("Please enter cheque number.", R.id.layoutChequeNo)
            type(R.id.edtChequeNo, "000123")
            check("Please enter cheque date.", R.id.layoutChequeDate)
            press(R.id.ivCalender)
            // Picks tomorrow in the date dialog; Calendar months start at 0, hence m + 1 in the
            // expected text, which has no zero padding.
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
            val (y, m, d) = listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH).map { day.get(it) }
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(y, m, d)
            tap(picker.getButton(DialogInterface.BUTTON_POSITIVE))
            assertEquals("$y-${m + 1}-$d", text(R.id.edtChequeDate))
            check("Please enter the bank name.", R.id.layoutBankName)
            type(R.id.edtBankName, "State Bank")
            // The branch name is left empty, so nothing has been sent, as the Store check shows.
            check("Please enter the branch name.", R.id.layoutBranchName)
            assertNull(Store.userByEmail("nina@office.example"))

            // A free package hides the payment fields and skips their checks.
            choose(R.id.pkgSpinner, 1)
            // Submit goes through although the hidden cheque fields are still half filled.
            assertFalse(shown(R.id.layout_payment_details))
            press(R.id.btnSubmit)
        }
        waitUntil("the screen to close") { wizard.isFinishing }
        // The free package at position 1 is saved with id 1, and its payment is recorded with the
        // mode Free.
        assertEquals("1", Store.userByEmail("nina@office.example")!!["packageId"])
        assertEquals("Free", Store.payments.last()["paymentMode"])
    }

    @Test
    fun availabilityChecksChoicesAndSplitsTheGrid() {
        val screen = fromDrawer(R.id.nav_service_provider_availability, ServiceProviderAvailabilityActivity::class.java)
        assertEquals("Service Provider Availability", screen.supportActionBar!!.title)
        screen.root.run {
            loaded(R.id.citySpinner, 3)
            // With nothing chosen, Submit asks for the city first, then the area, then the
            // service.
            press(R.id.btnSubmit)
            assertEquals("Please select city.", text(R.id.txtSpinnerErrorLabelCity))
            choose(R.id.citySpinner, 1)
            press(R.id.btnSubmit)
            assertEquals("Please select area.", text(R.id.txtSpinnerErrorLabelArea))
            choose(R.id.areaSpinner, 1)
            // Services are loaded only after an area is chosen.
            loaded(R.id.serviceSpinner, 5)
            press(R.id.btnSubmit)
            assertEquals("Please select service.", text(R.id.txtSpinnerErrorLabelService))
        }

        // Plumbing in Kothrud: 3 places, 1 taken by the seed provider; red cells first, then green.
        assertEquals(listOf("Occupied:false", "Available:true", "Available:true"), availability(screen, 1, 1))
        // Red marks the taken place and green the free ones; the colours are compared as resolved
        // values.
        val colours = laidOut(screen.view<RecyclerView>(R.id.rvAvailabilityGrid)).map { (it.background as ColorDrawable).color }
        assertEquals(listOf(R.color.red, R.color.green, R.color.green).map { screen.getColor(it) }, colours)

        // A second Carpentry provider in Kothrud fills both places; a new choice clears the old grid.
        Store.users["9"] = mutableMapOf("userId" to "9", "roleId" to "5", "serviceIds" to "3", "serviceAreaId" to "1")
        // The provider written straight into Store.users, with the role, service and area the
        // query counts, is not shown until Submit runs again, and changing the service hides the
        // old grid.
        screen.root.choose(R.id.serviceSpinner, 3)
        assertFalse(screen.root.shown(R.id.header))
        assertEquals(listOf("Occupied:false", "Occupied:false"), availability(screen, 1, 3))

        // Another area or city puts the choices that hang on it back to "-SELECT-".
        screen.root.run {
            choose(R.id.areaSpinner, 3)
            // The third area offers one service fewer, and its service choice starts again at the
            // select entry.
            loaded(R.id.serviceSpinner, 4)
            assertEquals("-SELECT-", findViewById<Spinner>(R.id.serviceSpinner).selectedItem.toString())
            choose(R.id.areaSpinner, 2)
            loaded(R.id.serviceSpinner, 5)
            choose(R.id.serviceSpinner, 1)
            // A new city clears the chosen area, so Submit stops at the area check and draws no
            // grid.
            choose(R.id.citySpinner, 2)
            press(R.id.btnSubmit)
            assertTrue(shown(R.id.txtSpinnerErrorLabelArea))
            assertFalse(shown(R.id.header))
        }
    }

    @Test
    fun contactAndAvailabilityFormsStayUsableWhenTheirDataFailsToLoad() {
        val dashboard = signInEmployee()
        // Once Backend.outage is set, the screens' lists fail to load.
        Backend.outage = -1
        dashboard.openDrawerItem(R.id.nav_emg_contact)
        next(dashboard, AddContactActivity::class.java).root.run {
            // The failed load still dismisses the loader, and Submit then runs its checks against
            // the empty spinners.
            waitForReply()
            press(R.id.btnSubmit)
            assertEquals("Please select category.", text(R.id.txtSpinnerErrorLabelCategory))
        }
        dashboard.openDrawerItem(R.id.nav_service_provider_availability)
        next(dashboard, ServiceProviderAvailabilityActivity::class.java).root.run {
            waitForReply()
            press(R.id.btnSubmit)
            assertEquals("Please select city.", text(R.id.txtSpinnerErrorLabelCity))
        }

        // The area's services are answered with an error status and no body.
        Backend.outage = null
        start(ServiceProviderAvailabilityActivity::class.java).root.run {
            loaded(R.id.citySpinner, 3)
            choose(R.id.citySpinner, 1)
            // Set only after the city list has loaded, so only the request for the area's services
            // is refused.
            Backend.outage = 503
            choose(R.id.areaSpinner, 1)
            waitForReply()
            // With no services loaded, Submit stops at the service check.
            press(R.id.btnSubmit)
            assertEquals("Please select service.", text(R.id.txtSpinnerErrorLabelService))
        }
    }
}
