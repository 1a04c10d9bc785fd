/*
 * Parcelable id-and-name pair whose text conversion, through the toString override, yields only
 * serviceName.
 */
package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SubService (
    val serviceId: String,
    val serviceName: String
) : Parcelable{
    override fun toString(): String {
        return serviceName;
    }
}
