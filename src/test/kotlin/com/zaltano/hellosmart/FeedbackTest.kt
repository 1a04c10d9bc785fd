/*
 * Drives the feedback screens under Robolectric as a signed-in provider: the Pending and Resolved
 * tabs, the read-only view of one feedback with the office's reply, and the form that shares a new
 * one. Lists are measured and laid out at a fixed 1080 by 1920 so their rows exist as children
 * that can be read and tapped. Sharing goes through the real result path: the intent captured from
 * the + button starts the form, and the form's result intent is fed back to the list screen. Some
 * tests edit Store.feedbacks first, to set up a missing description or a feedback that has been
 * removed since.
 */
package com.zaltano.hellosmart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.zaltano.hellosmart.backend.Store
import com.zaltano.hellosmart.ui.feedback.FeedbackActivity
import com.zaltano.hellosmart.ui.feedback.FeedbackListFragment
import com.zaltano.hellosmart.ui.feedback.RaiseFeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 14 and 15: the feedback list, one feedback read-only, and a new one shared. */
class FeedbackTest : AppTest() {

    private fun openFeedback(): FeedbackActivity {
        val dashboard = signInProvider()
        dashboard.openDrawerItem(R.id.nav_feedback)
        return next(dashboard, FeedbackActivity::class.java)
    }

    /** The list of the tab's page (0 pending, 1 resolved), laid out so its rows exist. */
    private fun tab(feedback: FeedbackActivity, position: Int): RecyclerView {
        val pager = feedback.view<ViewPager>(R.id.container)
        // instantiateItem on the state adapter returns the page fragment for that position; its
        // view must already exist or the next line fails.
        val page = (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, position) as FeedbackListFragment
        val list = page.view!!.findViewById<RecyclerView>(R.id.feedbackRecyclerView)
        // An exact phone-sized measure and layout makes the RecyclerView create child views for
        // its rows, which rowText and tap reach through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * row is a child index, so it only reaches rows that fit in the laid-out 1920 height.
     */
    private fun RecyclerView.rowText(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    private fun emptyText(feedback: FeedbackActivity, position: Int) =
        (tab(feedback, position).parent as View).findViewById<View>(R.id.txtNoFeedbackAvailable).visibility

    /** Taps + and opens the add screen from the intent it was started with. */
    private fun tapAdd(feedback: FeedbackActivity): Pair<Intent, RaiseFeedbackActivity> {
        // The + button must start the form for a result with request code 101, and the form is
        // then built from that same intent so any extras it carries reach it.
        feedback.tap(R.id.fab)
        val started = shadowOf(feedback).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        val raise = start(RaiseFeedbackActivity::class.java, started.intent)
        // Waits for the services to load; the count includes the -SELECT- prompt at position 0.
        waitUntil("the services") { raise.view<Spinner>(R.id.FeedbackServicesSpinner).adapter.count == 6 }
        // The intent is returned as well so the test can deliver the form's result against it.
        return started.intent to raise
    }

    private fun chooseService(raise: RaiseFeedbackActivity, position: Int) {
        raise.view<Spinner>(R.id.FeedbackServicesSpinner).setSelection(position)
        // Idling lets the spinner's selection listener run, so the error label is updated before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun feedbackTabsListPendingAndResolvedAndShowTheReply() {
        val feedback = openFeedback()
        // The seeded data has one pending feedback (FB0001) and one resolved.
        waitUntil("the feedback") { tab(feedback, 0).adapter!!.itemCount == 1 }
        val pending = tab(feedback, 0)
        assertEquals("FB0001", pending.rowText(0, R.id.txtFeedbackNumber))
        assertEquals("Plumbing", pending.rowText(0, R.id.txtFeedbackService))
        assertEquals("Payment not reflected", pending.rowText(0, R.id.txtFeedbackSubject))
        assertEquals("Pending", pending.rowText(0, R.id.txtFeedbackStatus))

        // Selecting the second tab must move the pager to page 1.
        feedback.view<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, feedback.view<ViewPager>(R.id.container).currentItem)
        val resolved = tab(feedback, 1)
        assertEquals(1, resolved.adapter!!.itemCount)
        assertEquals("Resolved", resolved.rowText(0, R.id.txtFeedbackStatus))
        // A resolved feedback opens read-only: the title is Feedback Details, the button and
        // spinner are gone, and the reply arrives after the screen opens.
        tap(resolved.getChildAt(0))

        val details = next(feedback, RaiseFeedbackActivity::class.java)
        assertEquals("Feedback Details", details.supportActionBar!!.title)
        assertEquals("Carpentry", details.textOf(R.id.edtFeedbackServiceName))
        assertEquals("Enquiry address unclear", details.textOf(R.id.edtFeedbackSubject))
        assertEquals("The client address on an enquiry had no landmark.", details.textOf(R.id.edtFeedbackDesc))
        assertEquals(View.GONE, details.view<View>(R.id.btnRaiseFeedback).visibility)
        assertEquals(View.GONE, details.view<View>(R.id.FeedbackServicesSpinner).visibility)
        waitUntil("the office's reply") { details.view<View>(R.id.txtHallosmartFeedback).visibility == View.VISIBLE }
        assertEquals("Thanks, we now ask clients for a landmark with every enquiry.", details.textOf(R.id.txtHallosmartFeedback))
    }

    @Test
    fun sharedFeedbackTopsThePendingTab() {
        val feedback = openFeedback()
        waitUntil("the feedback") { tab(feedback, 0).adapter!!.itemCount == 1 }
        val (intent, raise) = tapAdd(feedback)
        assertEquals("Share Your Feedback", raise.supportActionBar!!.title)
        assertEquals("-SELECT-", raise.view<Spinner>(R.id.FeedbackServicesSpinner).adapter.getItem(0).toString())
        // Position 2 is Electrical, as the service shown on the new Pending row confirms.
        chooseService(raise, 2)
        raise.type(R.id.edtFeedbackSubject, "Late arrival")
        raise.type(R.id.edtFeedbackDesc, "The electrician came an hour late.")
        raise.tap(R.id.btnRaiseFeedback)
        // Sharing closes the form with RESULT_OK and a toast giving the new number, FB0003.
        waitUntil("the screen to close") { raise.isFinishing }
        assertEquals("Thank you, your feedback FB0003 has been shared.", toast())
        assertEquals(Activity.RESULT_OK, shadowOf(raise).resultCode)

        // Feeding the form's result back puts FB0003 at the top of Pending, ahead of FB0001.
        shadowOf(feedback).receiveResult(intent, Activity.RESULT_OK, shadowOf(raise).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val pending = tab(feedback, 0)
        assertEquals(2, pending.adapter!!.itemCount)
        assertEquals("FB0003", pending.rowText(0, R.id.txtFeedbackNumber))
        assertEquals("Electrical", pending.rowText(0, R.id.txtFeedbackService))

        // A fresh list screen reloads from the Store and shows the new feedback first, so it was
        // stored, not only added to the list on screen.
        val fresh = start(FeedbackActivity::class.java)
        waitUntil("the feedback again") { tab(fresh, 0).adapter!!.itemCount == 2 }
        assertEquals("Late arrival", tab(fresh, 0).rowText(0, R.id.txtFeedbackSubject))
    }

    @Test
    fun shareChecksServiceThenSubjectAndKeepsTheScreenOpen() {
        val feedback = openFeedback()
        val (_, raise) = tapAdd(feedback)
        // Checks run service first, then subject; choosing a service clears its label, and going
        // back to -SELECT- brings the label back.
        raise.tap(R.id.btnRaiseFeedback)
        assertEquals(View.VISIBLE, raise.view<View>(R.id.txtSpinnerErrorLabel).visibility)
        assertEquals("Please select service.", raise.textOf(R.id.txtSpinnerErrorLabel))
        chooseService(raise, 1)
        assertEquals(View.GONE, raise.view<View>(R.id.txtSpinnerErrorLabel).visibility)
        raise.tap(R.id.btnRaiseFeedback)
        assertEquals("Please enter subject.", raise.errorOf(R.id.layoutFeedbackSubject))
        chooseService(raise, 0)
        assertEquals("Please select service.", raise.textOf(R.id.txtSpinnerErrorLabel))
        // Failed checks leave the form open and the Store at its two seeded feedbacks.
        assertFalse(raise.isFinishing)
        assertEquals(2, Store.feedbacks.size)
    }

    @Test
    fun onlyResolvedFeedbackFetchesAReplyAndEmptyTabsSayNone() {
        // The pending feedback loses its description, so its screen must hide the description
        // block.
        Store.feedbacks.first { it["feedbackId"] == "1" }["description"] = ""
        val feedback = openFeedback()
        waitUntil("the feedback") { tab(feedback, 0).adapter!!.itemCount == 1 }
        assertEquals(View.GONE, emptyText(feedback, 0))
        assertEquals(View.GONE, emptyText(feedback, 1))

        // Pending, and shared without a description: the subject still shows, read-only, and no reply.
        tap(tab(feedback, 0).getChildAt(0))
        val pending = next(feedback, RaiseFeedbackActivity::class.java)
        assertEquals("Payment not reflected", pending.textOf(R.id.edtFeedbackSubject))
        // A null keyListener means the subject cannot be edited.
        assertNull(pending.view<TextView>(R.id.edtFeedbackSubject).keyListener)
        assertEquals(View.GONE, pending.view<View>(R.id.layoutFeedbackDesc).visibility)
        assertEquals(View.GONE, pending.view<View>(R.id.FeedbackheaderView).visibility)
        assertEquals(View.GONE, pending.view<View>(R.id.txtHallosmartFeedback).visibility)

        // Resolved, but gone from the server since: its message, and no reply.
        Store.feedbacks.removeIf { it["feedbackId"] == "2" }
        tap(tab(feedback, 1).getChildAt(0))
        val resolved = next(feedback, RaiseFeedbackActivity::class.java)
        waitUntil("the server's answer") { toast() == "Feedback not found." }
        assertEquals(View.GONE, resolved.view<View>(R.id.txtHallosmartFeedback).visibility)

        // A reload now finds no resolved feedback, so the Resolved list hides and its empty text
        // shows.
        val fresh = start(FeedbackActivity::class.java)
        waitUntil("the feedback again") { tab(fresh, 0).adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, emptyText(fresh, 1))
        assertEquals(View.GONE, tab(fresh, 1).visibility)
    }
}
