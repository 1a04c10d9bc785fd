/*
 * Pairs a user id, which defaults to empty, with an access token that must always be given.
 */
package com.zaltano.hellosmart.data.model

data class BaseParam(
   var userId: String="",
    var accessToken: String
)
