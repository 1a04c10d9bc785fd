/*
 * Response model adding a package list to the BaseResponse fields; the list may be null.
 */
package com.zaltano.hellosmart.data.model

data class PackagesResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    val packages: List<Packages>?
) : BaseResponse
