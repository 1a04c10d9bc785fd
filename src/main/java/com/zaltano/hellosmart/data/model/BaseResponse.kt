/*
 * Declares the read-only status fields that every response model, such as AboutResponse, must
 * override.
 */
package com.zaltano.hellosmart.data.model

interface BaseResponse {
    val responseCode: String
    val responseMessage: String
    val responseClass: String
}
