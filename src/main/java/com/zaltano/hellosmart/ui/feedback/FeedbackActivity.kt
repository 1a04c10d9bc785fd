/*
 * Hosts a two-tab pager of feedback, with pending feedback on the first tab and resolved feedback
 * on the second, both read from mFeedbacks. onCreate sets up the pager and tabs, then fetches the
 * user's feedback behind a progress loader; on a SUCCESS response it replaces mFeedbacks and
 * rebuilds the pages. The floating button opens RaiseFeedbackActivity with request code 101, and a
 * successful result puts the returned feedback at the front of the pending list before rebuilding
 * again. Rebuilding works because SectionsPagerAdapter reports POSITION_NONE, so each notify
 * creates fresh page fragments from the current lists.
 */
package com.zaltano.hellosmart.ui.feedback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.model.FeedbackDetails
import com.zaltano.hellosmart.data.model.FeedbackResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.PreferenceHelper.get
import com.zaltano.hellosmart.utils.callForResult
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.toast

import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity() {

    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    // Starts with two empty lists, so pages built before the fetch returns get empty lists and
    // show their no-feedback message.
    private var mFeedbacks = FeedbackResponse.Feedbacks(arrayListOf(), arrayListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        container.adapter = mSectionsPagerAdapter
        // The two listeners keep the tabs and the pager in step, whichever one the user moves.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        fab.setOnClickListener {
            callForResult(
                RaiseFeedbackActivity::class.java, 101,
                Intent().apply {
                    // ADD mode with a ServiceId of "0"; the 101 request code is the one
                    // onActivityResult checks.
                    putExtra("Mode", Const.ADD)
                    putExtra("ServiceId", "0")
                }
            )
        }

        val feedbackLoader = getProgessLoader("Loading Feedback...")
        feedbackLoader.show()
        val preferences = PreferenceHelper.customPrefs(this)
        RemoteDataSource.getFeedbacks(
            BaseParam(
                preferences[Key.USERID, null], preferences[Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN]
            ),
            object : Callbacks.FeedbackCallback {
                override fun onFailure(throwable: Throwable?) {
                    feedbackLoader.dismiss()
                    // A null throwable makes the toast read "null".
                    toast("${throwable?.localizedMessage}")
                }

                override fun onSuccess(feedbackResponse: FeedbackResponse?) {
                    feedbackLoader.dismiss()
                    // The match is case-sensitive, and a null response or any other responseClass
                    // leaves the current lists in place with no message. On SUCCESS, a null
                    // feedbacks field throws at the !!.
                    if (feedbackResponse?.responseClass.equals("SUCCESS", false)) {
                        mFeedbacks = feedbackResponse?.feedbacks!!
                        mSectionsPagerAdapter.notifyDataSetChanged()
                    }
                }
            }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 101 && resultCode == Activity.RESULT_OK -> {
                // Requires the "Data" extra on an OK result; without it the !! throws.
                val newFeedback = data?.getParcelableExtra<FeedbackDetails>("Data")!!

                val pendingFeedbacks = arrayListOf<FeedbackDetails>().apply {
                    addAll(mFeedbacks.pendingFeedbacks)
                }
                // Copying into a new list and inserting at index 0 puts the new feedback first, so
                // pending [A, B] becomes [New, A, B].
                pendingFeedbacks.add(0, newFeedback)

                mFeedbacks.pendingFeedbacks = pendingFeedbacks

                mSectionsPagerAdapter.notifyDataSetChanged()
            }
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val feedbackList = FeedbackListFragment()
            val bundle = Bundle()
            when (position) {
                // Position 0 gets pending feedback and every other position gets resolved
                // feedback; each page receives its own copy of the list.
                0 -> bundle.putParcelableArrayList("List", arrayListOf<FeedbackDetails>().apply {
                    addAll(mFeedbacks.pendingFeedbacks)
                })
                else -> bundle.putParcelableArrayList("List", arrayListOf<FeedbackDetails>().apply {
                    addAll(mFeedbacks.resolvedFeedbacks)
                })
            }
            feedbackList.arguments = bundle
            return feedbackList
        }

        override fun getCount(): Int = 2

        // Makes notifyDataSetChanged rebuild every page with the current feedback lists
        override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
    }
}
