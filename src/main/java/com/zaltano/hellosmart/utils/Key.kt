/*
 * Groups string constants that name user, account and session attributes in one object, so all
 * code using them shares a single spelling for each key.
 */
package com.zaltano.hellosmart.utils

object Key {
    /**
     * These are plain val properties rather than const val, so each use is a property read, not an
     * inlined compile-time constant.
     */
    val CLIENT_NAME="clientname"
    val DEVICE_TOKEN="devicetoken"
    val EMAIL="email"
    val FULL_NAME="fullName"
    val FIRST_NAME="firstName"
    val ISLOGGEDIN="isLoggedin"
    val LAST_NAME="lastname"
    val MOBILE="mobile"
    val ROLEID="roleid"
    val ROLE_NAME = "rolename"
    val USERID = "userid"
    val USER_UIN = "userNumber" //userUniqueNumber
    val IS_PROFILE_COMPLETE = "isProfileComplete"
    val USER_ACCESS_TOKEN = "accesstoken"
    val VERIFICATION_CODE = "verificationCode"
    val USER_DEPARTMENT_ID="departmentID"
    val DEFAULT_ACCESS_TOKEN="YOUR_DEFAULT_ACCESS_TOKEN"
    val RANDOM="random"
    val IS_PROFILE_VERIFIED="isProfileVerified"
    val IS_MOBILE_VERIFIED="isMobileVerified"

}
