/*
 * Holds app-wide constants: a date-time pattern, user type and role id strings, backend URLs, API
 * result strings and status codes, network status ints and add, view and edit mode ints.
 */
package com.zaltano.hellosmart.utils

object Const {
    /**
     * In this pattern, h is the 12-hour clock hour and a is the AM/PM marker, so the time part
     * reads like 3:05 PM.
     */
    const val DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd h:mm a"
    const val USER_SERVICE_PROVIDER = "Service_Provider"
    const val USER_EMPLOYEE = "Employee"

    const val URL_BASE = "https://app-backend.example/api/"
    const val URL_HELP = "https://app-backend.example/help/"
    const val URL_PRIVACY_POLICY = "http://www.app-backend.example/privacy_policy"
    const val URL_TERMS_OF_SERVICES = "http://www.app-backend.example/terms_and_conditions"

    const val API_RESULT_SUCCESS = "SUCCESS"
    const val API_RESULT_ERROR = "ERROR"
    const val API_RESPONSE_CODE_SUCCESS = 200
    const val API_RESPONSE_CODE_REQUIRE_FIELDS_ = 403
    const val API_RESPONSE_CODE_INVALID_TOKEN_ = 401

    const val NETWORK_STATUS_NOT_CONNECTED = 0
    const val NETWORK_STAUS_WIFI = 1
    const val NETWORK_STATUS_MOBILE = 2

    const val ROLE_ID_EMPLOYEE = "4"
    const val ROLE_ID_SERVICE_PROVIDER = "5"

    const val ENQUIRY_STATUS_COMPLETED = "Completed"

    val ADD = 0
    val VIEW = 1
    val EDIT = 2
}
