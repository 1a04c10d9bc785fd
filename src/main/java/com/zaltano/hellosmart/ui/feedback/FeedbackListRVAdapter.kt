/*
 * Shows a list of FeedbackDetails as rows of list_item_feedback. RecyclerView asks getItemCount
 * for the size and builds a ViewHolder for each row it needs. It then reuses those holders,
 * calling onBindViewHolder to copy the number, service name, subject and status of the item at
 * that position into the holder's four TextViews.
 */
package com.zaltano.hellosmart.ui.feedback

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.FeedbackDetails

/**
 * One row per feedback; tapping a row hands its item to the fragment.
 */
class FeedbackListRVAdapter(
    private val feedbackList: ArrayList<FeedbackDetails>,
    private val fragment: FeedbackListFragment
) : RecyclerView.Adapter<FeedbackListRVAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_feedback, parent, false))
    }

    override fun getItemCount(): Int = feedbackList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = feedbackList[position]
        holder.txtFeedbackNumber.text = item.feedbackNumber
        holder.txtFeedbackService.text = item.serviceName
        holder.txtFeedbackSubject.text = item.feedbackSubject
        holder.txtFeedbackStatus.text = item.feedbackStatus
        // Set again on every bind, so a reused row hands the fragment the item it shows now, not
        // the one it showed before.
        holder.mView.setOnClickListener { fragment.onListFragmentInteraction(item) }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val txtFeedbackNumber: TextView = mView.findViewById(R.id.txtFeedbackNumber)
        val txtFeedbackService: TextView = mView.findViewById(R.id.txtFeedbackService)
        val txtFeedbackSubject: TextView = mView.findViewById(R.id.txtFeedbackSubject)
        val txtFeedbackStatus: TextView = mView.findViewById(R.id.txtFeedbackStatus)
    }
}
