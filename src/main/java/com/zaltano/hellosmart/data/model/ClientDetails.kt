/*
 * Plain client record of contact, address, rating, review date and remark, all stored as strings.
 */
package com.zaltano.hellosmart.data.model

data class ClientDetails(
    var clientName : String,
    var clientMobile : String,
    var clientFullAddress : String,
    var clientLandmark : String,
    var clientRating : String,
    val clientReviewDate : String,
    var clientRemark : String
)
