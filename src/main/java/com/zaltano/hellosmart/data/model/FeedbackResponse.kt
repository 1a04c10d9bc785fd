/*
 * Models a feedback reply: BaseResponse status fields, one detail record and grouped lists.
 */
package com.zaltano.hellosmart.data.model

data class FeedbackResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    var feedbackDetails: FeedbackDetails,
    var feedbacks: Feedbacks
):BaseResponse{
    /**
     * Separates feedback records into resolved and pending lists.
     */
    data class Feedbacks(
       var resolvedFeedbacks: List<FeedbackDetails>,
       var pendingFeedbacks: List<FeedbackDetails>,
    )
}
