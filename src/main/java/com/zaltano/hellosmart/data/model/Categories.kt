/*
 * Parcelable category record holding an id, slug and image fields, and shown by its name.
 */
package com.zaltano.hellosmart.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Categories(
    val categoryId : String,
    val categoryName : String,
    val categorySlug : String,
    val categoryImage : String,
    val categoryImagePath : String
) : Parcelable{
    /**
     * Text form is the category name alone.
     */
    override fun toString(): String {
        return categoryName
    }
}
