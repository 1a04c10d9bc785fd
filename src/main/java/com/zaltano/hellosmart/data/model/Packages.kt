/*
 * Immutable record of one package's string fields, all required and non-null.
 */
package com.zaltano.hellosmart.data.model

data class Packages(
    val packageId: String,
    val packageName: String,
    val packageNameSlug: String,
    val packageType: String,
    val price: String,
    val duration: String,
    val description: String
){
    /**
     * Returns packageName alone, so any string conversion of a package shows only its name.
     */
    override fun toString(): String {
        return packageName
    }
}
