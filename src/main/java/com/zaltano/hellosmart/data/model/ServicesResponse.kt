/*
 * Holds a services reply: the BaseResponse status fields, string counts and captions that default
 * to empty, a nullable city list and a list of parcelable services.
 */
package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

data class ServicesResponse(
    override val responseCode: String,
    override val responseMessage: String,
    override val responseClass: String,
    val maxCount: String = "",
    val occupiedCount: String = "",
    val remainingCount: String = "",
    val occupiedCaption: String = "",
    val AvailableCaption: String = "",
    val cities: List<Cities>?,
    val services: List<Services>
) : BaseResponse {

    /**
     * Parcelize generates the Parcelable code, so a Services, including its mutable isSelected
     * flag, can travel in a Bundle.
     */
    @Parcelize
    data class Services(
        val serviceId: String,
        val serviceName: String,
        val serviceSlug: String,
        val description: String,
        val detailed_description: String,
        val serviceIcon: String,
        val serviceImage: String,
        val serviceIconPath: String,
        val serviceImagePath: String,
        val enqCount: String?,
        var isSelected: Boolean = false
    ) : Parcelable {
        /**
         * Text conversion yields only serviceName, not the full data-class field dump.
         */
        override fun toString(): String {
            return serviceName
        }
    }
}
