/*
 * City record with an optional list of nested areas; a city and each area print as their names.
 */
package com.zaltano.hellosmart.data.model

data class Cities(
    var cityId : String,
    var cityName : String,
    val areas : List<Areas>?
){
    data class Areas(
        var areaId : String,
        var areaName : String,
        var areaCode : String,
        var pincode : String
    ){
        /**
         * An area's text form is just its name.
         */
        override fun toString(): String {
            return areaName
        }
    }

    override fun toString() : String {
        return cityName
    }
}
