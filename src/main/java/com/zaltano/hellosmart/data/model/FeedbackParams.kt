/*
 * Bundles a user's access token with a service id and feedback subject and description.
 */
package com.zaltano.hellosmart.data.model

data class FeedbackParams(
    var userId: String,
    var accessToken: String,
    var serviceId: String,
    var subject: String,
    var description: String,
    var feedbackId:String=""
)
