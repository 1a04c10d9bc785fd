/*
 * One contact entry: firm, address and phone numbers, linked by id to a city and a category, and
 * parcelable so it can be passed between Android components.
 */
package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Contacts(
    val userId: String? = "",
    val accessToken: String? = "",
    val contactId : String,
    val cityId: String,
    val categoryId: String,
    val firmName: String?,
    val address: String?,
    val otherInformation: String?,
    val landline: String?,
    val alternateLandline: String?,
    val mobile: String?,
    val alternateMobile: String?,
    val contactPerson: String?
):Parcelable
