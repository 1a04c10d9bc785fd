/*
 * Shows the feedback list passed in the "List" argument, or a no-feedback message when that list
 * is empty. onCreateView inflates the layout and creates FeedbackListRVAdapter over feedbackList.
 * onViewCreated attaches the adapter to the RecyclerView, refills the list and notifies the
 * adapter. onListFragmentInteraction opens one item in view mode.
 */
package com.zaltano.hellosmart.ui.feedback

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.FeedbackDetails
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.visible

class FeedbackListFragment : Fragment() {

    /**
     * Left at 1, so the list is a single vertical column; a value of 2 or more would give a grid
     * with that many columns.
     */
    private var columnCount = 1

    private lateinit var feedbackAdapter: FeedbackListRVAdapter
    private val feedbackList: ArrayList<FeedbackDetails> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_feedback_list, container, false)

        // Created here so it exists when onViewCreated attaches it; it is given feedbackList,
        // which stays empty until onViewCreated fills it.
        feedbackAdapter = FeedbackListRVAdapter(feedbackList, this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = view.findViewById<RecyclerView>(R.id.feedbackRecyclerView)

        with(list) {
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            adapter = feedbackAdapter
        }
        // The "List" argument is required; without it the !! throws. A view built again refills
        // the list rather than adding to it.
        feedbackList.clear()
        feedbackList.addAll(arguments?.getParcelableArrayList("List")!!)
        // Empty input shows txtNoFeedbackAvailable and hides the RecyclerView; otherwise the
        // RecyclerView shows and the message is hidden.
        if (feedbackList.isEmpty()) {
            this.view!!.findViewById<TextView>(R.id.txtNoFeedbackAvailable).visible()
            this.view!!.findViewById<RecyclerView>(R.id.feedbackRecyclerView).gone()
        } else {
            this.view!!.findViewById<TextView>(R.id.txtNoFeedbackAvailable).gone()
            this.view!!.findViewById<RecyclerView>(R.id.feedbackRecyclerView).visible()
        }
        feedbackAdapter.notifyDataSetChanged()
    }

    fun onListFragmentInteraction(item: FeedbackDetails) {
        val intent = Intent().apply {
            // Opens RaiseFeedbackActivity in VIEW mode with the chosen item as "Data", unlike the
            // ADD mode that FeedbackActivity uses for new feedback; nothing happens when the
            // fragment is detached.
            putExtra("Mode", Const.VIEW)
            putExtra("Data", item)
        }
        activity?.callTo(RaiseFeedbackActivity::class.java, intent)
    }
}
