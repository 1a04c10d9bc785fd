/*
 * Mutable field holder in which only serviceId is optional, defaulting to empty.
 */
package com.zaltano.hellosmart.data.model

data class RatingParams(var userId : String, var accessToken : String, var serviceId : String? = "",var rating : String,var status : String,var remark : String,var enquiryId : String) {

}
