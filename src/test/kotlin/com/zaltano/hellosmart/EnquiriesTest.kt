/*
 * Drives the enquiry screens under Robolectric: today's list on the dashboard, the provider picker
 * with its Pending and Completed tabs, the details screen with OTP check and rating, and the
 * per-service summary. Each test signs in through the inherited helpers and edits the in-memory
 * Store where a case needs other data. It then reads rows by binding them through each list's own
 * adapter, so no layout pass is needed. rows() and page() drain the main looper first, so reads
 * made after a selection, refresh or result see what those posted tasks produced.
 * signInAgainAsProvider clears preferences before the second sign-in, so nothing saved by the
 * first role carries over.
 */
package com.zaltano.hellosmart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import com.zaltano.hellosmart.backend.Store
import com.zaltano.hellosmart.data.model.EnquiryResponse.EnquiryDetails
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.enquiries.EnqiriesSummaryActivity
import com.zaltano.hellosmart.ui.enquiries.EnquiriesActivity
import com.zaltano.hellosmart.ui.enquiries.EnquiryDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 10 to 13, and the rules they rest on. */
class EnquiriesTest : AppTest() {

    /**
     * Runs the tasks already queued on the main looper, so adapter updates and fragment work
     * posted by the screens take effect before the test reads them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Every row of the list, each bound by the list's own adapter. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView): List<View> {
        // Idling first lets any pending data swap or notify land before itemCount is read.
        idle()
        // Casting to an adapter typed on plain ViewHolder is what lets createViewHolder and
        // bindViewHolder be called generically; the unchecked warning is suppressed for this line.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets a fresh holder of its own view type, bound directly, so every row is
        // built even if the list was never measured; an empty adapter gives an empty list.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    private fun signInAgainAsProvider(): DashboardActivity {
        // apply() updates the in-memory preferences at once even though the disk write is
        // deferred, so signInProvider sees them already cleared.
        prefs.edit().clear().apply()
        return signInProvider()
    }

    /**
     * Gives null when the row has no view with that id, which is how the role-dependent row
     * layouts are told apart below.
     */
    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()
    /**
     * Employee rows carry the enquiry number in txtServiceProvider instead of txtEnqNo (see
     * rowLayoutFollowsTheRole), so the elvis falls back to it; a row with neither gives null.
     */
    private fun numbers(list: RecyclerView) = rows(list).map { it.text(R.id.txtEnqNo) ?: it.text(R.id.txtServiceProvider) }
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as false.
     */
    private fun Activity.visible(id: Int) = view<View>(id).visibility == View.VISIBLE


    private fun todaysList(dashboard: DashboardActivity): RecyclerView {
        val list = dashboard.view<RecyclerView>(R.id.rvDashboardList)
        // Returns only once the dashboard's load has put at least one row in the adapter, so
        // callers can index rows straight away.
        waitUntil("today's enquiries") { list.adapter!!.itemCount > 0 }
        return list
    }

    private fun open(dashboard: DashboardActivity, item: Int): Activity {
        dashboard.openDrawerItem(item)
        // Only nav_enquiries maps to EnquiriesActivity; any other drawer item is expected to open
        // the summary screen.
        return next(dashboard, if (item == R.id.nav_enquiries) EnquiriesActivity::class.java else EnqiriesSummaryActivity::class.java)
    }

    /** The page of the Pending (0) or Completed (1) tab. */
    private fun page(enquiries: Activity, position: Int): Fragment {
        val pager = enquiries.view<ViewPager>(R.id.container)
        // Idling before instantiateItem lets the pager finish attaching its pages, so tab() can
        // read a created view and callers can read the fragment's arguments.
        idle()
        return pager.adapter!!.instantiateItem(pager, position) as Fragment
    }

    /**
     * Fails with a NullPointerException if the page has no view yet.
     */
    private fun tab(enquiries: Activity, position: Int): View = page(enquiries, position).view!!

    /**
     * Starts the details screen straight from an intent carrying only the EnquiryId extra, the
     * same extra the dashboard passes, and returns once the enquiry number is filled in.
     */
    private fun details(id: String) = start(EnquiryDetailsActivity::class.java, Intent().putExtra("EnquiryId", id)).also { d ->
        waitUntil("enquiry $id") { d.textOf(R.id.txtEnquiryNumber).isNotEmpty() }
    }

    @Test
    fun todaysEnquiriesOpenTheirDetailsAndRefreshOnPull() {
        val dashboard = signInProvider()
        val list = todaysList(dashboard)
        // The seeded data gives the provider two enquiries for today, ENQ0001 then ENQ0002.
        assertEquals(listOf("Enquiry Number: ENQ0001", "Enquiry Number: ENQ0002"), numbers(list))
        tap(rows(list)[1])
        val details = next(dashboard, EnquiryDetailsActivity::class.java)
        // Tapping the second row must pass id "2", the id behind ENQ0002.
        assertEquals("2", details.intent.getStringExtra("EnquiryId"))
        waitUntil("the details") { details.textOf(R.id.txtEnquiryNumber) == "ENQ0002" }

        // Marking every stored enquiry Completed leaves nothing for today, which the refresh must
        // then show.
        Store.enquiries.forEach { it["enquiryStatus"] = "Completed" }
        val pull = dashboard.view<SwipeRefreshLayout>(R.id.pullTodaysEnquiries)
        // SwipeRefreshLayout only fires its listener from a drag gesture, so the test shows the
        // spinner itself and calls the private mListener by reflection; the screen must clear
        // isRefreshing when its reload ends.
        pull.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the refresh") { !pull.isRefreshing }
        // An empty result swaps the list for the no-enquiries text.
        assertEquals(true, dashboard.visible(R.id.txtNoEnquiries))
        assertEquals(false, dashboard.visible(R.id.rvDashboardList))
    }

    @Test
    fun rowLayoutFollowsTheRole() {
        // A description of a single space must count as blank: the provider's row 0 hides txtDesc,
        // while row 1 still shows its text.
        Store.enquiries[0]["description"] = " "
        val employeeRows = rows(todaysList(signInEmployee()))
        // Employee rows put the enquiry number in txtServiceProvider and show the client name, but
        // have no address view.
        assertEquals("Enquiry Number: ENQ0001", employeeRows[0].text(R.id.txtServiceProvider))
        assertEquals("Client: Chitra Client", employeeRows[0].text(R.id.txtCustomerName))
        assertNull(employeeRows[0].findViewById(R.id.txtCustomerAddress))

        val providerRows = rows(todaysList(signInAgainAsProvider()))
        // Provider rows have the address view and no txtServiceProvider.
        assertNull(providerRows[0].findViewById(R.id.txtServiceProvider))
        assertEquals("Flat 7, Sunrise Apartments, Behind the temple, Kothrud, Pune - 411038", providerRows[0].text(R.id.txtCustomerAddress))
        assertEquals(View.GONE, providerRows[0].findViewById<View>(R.id.txtDesc).visibility)
        assertEquals("Wardrobe door hinge broken", providerRows[1].text(R.id.txtDesc))
    }

    @Test
    fun employeePicksAProviderAndSeesItsTabs() {
        // The extra user added here must not join the provider spinner, which has to settle at
        // three entries.
        Store.newUser("5", "Neha Newcomer", "neha@office.example", "9000000077")
        val enquiries = open(signInEmployee(), R.id.nav_enquiries)
        val providers = enquiries.view<Spinner>(R.id.categorySpinner)
        waitUntil("the providers") { providers.count == 3 }
        // Idling lets the spinner's first selection callback run, which sets the prompt error and
        // hides the tabs.
        idle()
        assertEquals("Please select service provider.", enquiries.textOf(R.id.txtSpinnerErrorLabel))
        assertEquals(false, enquiries.visible(R.id.tabs))
        // Position 2 is Prakash Provider; selecting it fills in the address and loads that
        // provider's enquiries into both tabs.
        providers.pick(2)
        assertEquals("Prakash Provider", providers.selectedItem.toString())
        assertEquals("45 Market Lane, Opposite the bus stop, Kothrud, Pune - 411038", enquiries.textOf(R.id.txtServiceProviderAddress))
        // This provider has three pending enquiries (1, 2 and 4) and one completed (3).
        waitUntil("the pending tab") { tab(enquiries, 0).findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 3 }
        assertEquals(listOf("ENQ0001", "ENQ0002", "ENQ0004").map { "Enquiry Number: $it" }, numbers(tab(enquiries, 0).findViewById(R.id.list)))
        assertEquals(listOf("Enquiry Number: ENQ0003"), numbers(tab(enquiries, 1).findViewById(R.id.list)))

        // Position 1 is a provider with no enquiries, so both tabs switch to their empty text.
        providers.pick(1)
        waitUntil("the empty tabs") { tab(enquiries, 0).findViewById<View>(R.id.txtNoEnquiriesAvailable).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, tab(enquiries, 1).findViewById<View>(R.id.txtNoEnquiriesAvailable).visibility)
    }

    @Test
    fun providerSeesItsOwnAndAReturnedEnquiryTopsPending() {
        val enquiries = open(signInProvider(), R.id.nav_enquiries)
        // Providers get no picker; they only see their own enquiries.
        assertEquals(false, enquiries.visible(R.id.layoutServiceProvider))
        waitUntil("the pending tab") { tab(enquiries, 0).findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 3 }
        // Builds a returned enquiry by copying the third pending one (ENQ0004, from the page's
        // List argument) under a new id and number.
        val returned = page(enquiries, 0).arguments!!.getParcelableArrayList<EnquiryDetails>("List")!![2]
            .copy(enquiryId = "9", enquiryNumber = "ENQ0009")

        // The result is delivered under request code 101, the code the enquiries screen is
        // expected to act on; the details intent only serves to pair with receiveResult.
        enquiries.startActivityForResult(Intent(enquiries, EnquiryDetailsActivity::class.java), 101)
        shadowOf(enquiries).receiveResult(shadowOf(enquiries).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("Data", returned))
        // The returned enquiry goes to the top of Pending, ahead of the three that were already
        // there.
        assertEquals(listOf("ENQ0009", "ENQ0001", "ENQ0002", "ENQ0004").map { "Enquiry Number: $it" },
            numbers(tab(enquiries, 0).findViewById(R.id.list)))
    }

    @Test
    fun providerVerifiesCompletesAndRatesAnEnquiry() {
        val dashboard = signInProvider()
        tap(rows(todaysList(dashboard))[0])
        val details = next(dashboard, EnquiryDetailsActivity::class.java)
        waitUntil("the details") { details.textOf(R.id.txtEnquiryNumber) == "ENQ0001" }
        assertEquals("Plumbing", details.textOf(R.id.txtServiceName))
        // The date text must equal Store.showTime of the stored timestamp, so the check follows
        // whatever format showTime produces.
        assertEquals(Store.showTime(Store.enquiries[0]["enquiryDateTimeStamp"]!!.toLong()), details.textOf(R.id.txtEnquiryDateTime))
        assertEquals("Kitchen tap is leaking", details.textOf(R.id.txtDescription))
        assertEquals("Chitra Client", details.textOf(R.id.txtCustomerName))
        // A provider viewing an enquiry does not see the provider-details block.
        assertEquals(false, details.visible(R.id.layoutServiceProviderdetails))

        details.tap(R.id.btnVerifyOtp)
        // An empty OTP gives a field error on the input layout, not a toast.
        assertEquals("Please enter OTP.", details.errorOf(R.id.layoutEnquiryOtp))
        // "0000" is refused with a toast; "4321" is the code that verifies ENQ0001 in the seeded
        // data.
        details.type(R.id.edtEnquiryOtp, "0000")
        details.tap(R.id.btnVerifyOtp)
        waitUntil("the refusal") { toast() == "Invalid OTP." }
        details.type(R.id.edtEnquiryOtp, "4321")
        details.tap(R.id.btnVerifyOtp)
        waitUntil("the verification") { details.textOf(R.id.txtEnquiryVerifyStatus) == "Enquiry Verified" }
        // Once the enquiry is verified, the OTP block is hidden.
        assertEquals(false, details.visible(R.id.layoutVerifyEnquiry))

        // Ticking complete brings up the review form; submitting without a rating shows the rating
        // error text.
        details.tap(R.id.cbCompleteEnquiry)
        details.tap(R.id.btnSubmitReview)
        assertEquals("Please select rating.", details.textOf(R.id.tvRatingErrorLable))
        details.view<RatingBar>(R.id.enquiryRatingBar).rating = 4f
        details.type(R.id.edtRatingRemark, "Washer replaced")
        details.tap(R.id.btnSubmitReview)
        // On success the status reads Completed, a toast names the enquiry, and both the checkbox
        // and the submit button hide.
        waitUntil("the review") { details.textOf(R.id.tvRattingSuccess) == "Completed" }
        assertEquals("Enquiry ENQ0001 completed. Thank you for your review.", toast())
        assertEquals(false, details.visible(R.id.btnSubmitReview) || details.visible(R.id.cbCompleteEnquiry))

        details.tap(R.id.txtMobileNumber)
        val dial = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel://9000000003", dial.dataString)

        val enquiries = open(dashboard, R.id.nav_enquiries)
        // The Completed tab now holds two enquiries with ENQ0001 first, and its details show the
        // saved rating of 4 and the remark.
        waitUntil("the completed tab") { tab(enquiries, 1).findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 2 }
        tap(rows(tab(enquiries, 1).findViewById(R.id.list))[0])
        val again = next(enquiries, EnquiryDetailsActivity::class.java)
        waitUntil("the rating") { again.textOf(R.id.tvServiceProviderFeedbackStatus) == "Completed" }
        assertEquals(4f, again.view<RatingBar>(R.id.serviceProviderRatingBar).rating)
        assertEquals("Washer replaced", again.textOf(R.id.txtServiceProviderReview))
    }

    @Test
    fun detailsShowBlocksByStatusAndRole() {
        // As employee, ids 1, 2 and 3 cover unverified, verified (work in progress) and completed.
        signInEmployee()
        val unverified = details("1")
        // An employee sees neither the OTP block nor the work-in-progress text on an unverified
        // enquiry, but does see the provider's name and mobile.
        assertEquals(false, unverified.visible(R.id.layoutVerifyEnquiry) || unverified.visible(R.id.txtWorkInProgress))
        assertEquals("Prakash Provider", unverified.textOf(R.id.txtServiceProvider))
        assertEquals("9000000002", unverified.textOf(R.id.txtSPMobileNumber))
        assertEquals(true, details("2").visible(R.id.txtWorkInProgress))
        val completed = details("3")
        // A completed enquiry shows both feedback blocks to the employee: the customer rated 4,
        // the provider rated 5.
        assertEquals(true, completed.visible(R.id.layoutCustomerFeedback) && completed.visible(R.id.layoutServiceProviderFeedback))
        assertEquals(4f, completed.view<RatingBar>(R.id.customerRatingBar).rating)
        assertEquals("Quick and tidy work", completed.textOf(R.id.txtCustomerReview))
        assertEquals(5f, completed.view<RatingBar>(R.id.serviceProviderRatingBar).rating)

        // As provider, the verified enquiry offers completion, and the completed one hides the
        // customer feedback and the checkbox but keeps the provider's review.
        signInAgainAsProvider()
        val verified = details("2")
        assertEquals("Enquiry Verified", verified.textOf(R.id.txtEnquiryVerifyStatus))
        assertEquals(true, verified.visible(R.id.cbCompleteEnquiry) && !verified.visible(R.id.layoutVerifyEnquiry))
        val done = details("3")
        assertEquals(false, done.visible(R.id.layoutCustomerFeedback) || done.visible(R.id.cbCompleteEnquiry))
        assertEquals("Polite client, clear instructions", done.textOf(R.id.txtServiceProviderReview))
    }

    @Test
    fun summaryCountsEnquiriesPerServiceWithATotalRow() {
        val summary = open(signInEmployee(), R.id.nav_enquiries_summary)
        val cities = summary.view<Spinner>(R.id.citySpinner)
        val services = summary.view<Spinner>(R.id.serviceSpinner)
        // Three cities and six services load, with All Services preselected; submitting before a
        // city is chosen gives the city error.
        waitUntil("the form") { cities.count == 3 && services.count == 6 }
        assertEquals("All Services", services.selectedItem.toString())
        summary.tap(R.id.btnSubmit)
        assertEquals("Please select city.", summary.textOf(R.id.txtSpinnerErrorLabelCity))

        val list = summary.view<RecyclerView>(R.id.rvEnquirySummary)
        // Each submit shows a progress dialog, and its closing marks the reload as done. Rows are
        // flattened to the texts they have, so a service row reads number, name and count, and the
        // total row reads only its total.
        fun submitted(): List<String> {
            summary.tap(R.id.btnSubmit)
            waitUntil("the summary") { !ShadowDialog.getLatestDialog().isShowing }
            return rows(list).map { r -> listOfNotNull(r.text(R.id.serviceId), r.text(R.id.serviceName), r.text(R.id.serviceCount), r.text(R.id.totalCount)).joinToString(" ") }
        }
        cities.pick(1)
        // City 1 has Plumbing 3 and Carpentry 1, so the total row reads 3 + 1 = 4; the first field
        // is a running row number, which is why Carpentry is 2 here but 1 when it is filtered
        // alone.
        assertEquals(listOf("1 Plumbing 3", "2 Carpentry 1", "4"), submitted())
        assertEquals(true, summary.visible(R.id.enqSummaryHeaderLayout))
        // Position 3 is Carpentry, so only its row and a total of 1 remain.
        services.pick(3)
        assertEquals(listOf("1 Carpentry 1", "1"), submitted())
        // City 2 has no enquiries: the list and header hide and the empty text shows.
        cities.pick(2)
        submitted()
        assertEquals(true, summary.visible(R.id.txtNoEnquiries))
        assertEquals(false, summary.visible(R.id.rvEnquirySummary) || summary.visible(R.id.enqSummaryHeaderLayout))
    }
}
