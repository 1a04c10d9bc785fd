// Stand-in for the app's REST backend, used by the tests and the start command:
// the endpoints of api.md (E01-E33), each answer computed from its request and the stored state,
// plus the zero-filled response shapes every reply (ERROR included) is built on.
package com.zaltano.hellosmart.backend

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

typealias Json = Map<String, Any?>

class ApiError(val code: String, message: String) : Exception(message)
fun fail(code: String, message: String): Nothing = throw ApiError(code, message)

/** The response class of an endpoint; its zero-filled form is what an ERROR reply carries. */
enum class Shape { LOGIN, SERVICES, ENQUIRY, FEEDBACK, ABOUT, SUMMARY, PACKAGES, CONTACTS }

class Route(val shape: Shape, val handle: (Req) -> Json)

/** A request body (absent keys read as null) and the Host header used for image URLs. */
class Req(private val body: Map<String, Any?>, val host: String) {
    fun opt(k: String): String? = text(body[k])?.trim()
    fun s(k: String): String = opt(k) ?: ""
    fun raw(k: String): String = text(body[k]) ?: ""
}

class Caller(val user: Rec, val token: String) {
    val id get() = user.v("userId")
    val role get() = user.v("roleId")
}

val routes: Map<String, Route> = mapOf(
    "users/doRegister_office" to Route(Shape.LOGIN, ::register),                          // E01
    "users/verifyMobileNumber_office" to Route(Shape.LOGIN, ::verifyMobile),              // E02
    "users/doOfficeLogin" to Route(Shape.LOGIN, ::login),                                 // E03
    "users/sendOTP_office" to Route(Shape.LOGIN, ::sendPasswordOtp),                      // E04
    "users/resendOTP_office" to Route(Shape.LOGIN, ::resendOtp),                          // E05
    "users/getProfileDetails" to Route(Shape.LOGIN, ::profile),                           // E06
    "users/updateProfile" to Route(Shape.LOGIN, ::updateProfile),                         // E07
    "services/getServices" to Route(Shape.SERVICES, ::allServices),                       // E08
    "enquiries/generateEnquiry" to Route(Shape.ENQUIRY, ::generateEnquiry),               // E09
    "enquiries/getTodayEnquiries" to Route(Shape.ENQUIRY, ::todayEnquiries),              // E10
    "feedbacks/getFeedbackDetails" to Route(Shape.FEEDBACK, ::feedbackDetails),           // E11
    "feedbacks/shareFeedback" to Route(Shape.FEEDBACK, ::shareFeedback),                  // E12
    "feedbacks/getFeedbacks" to Route(Shape.FEEDBACK, ::feedbackList),                    // E13
    "company/getCompanyInfo" to Route(Shape.ABOUT, ::companyInfo),                        // E14
    "enquiries/getServiceProviderEnquiries" to Route(Shape.ENQUIRY, ::providerEnquiries), // E15
    "enquiries/getServiceProviderEnquiryDetails" to Route(Shape.ENQUIRY, ::enquiryDetails), // E16
    "enquiries/verifyEnquiry" to Route(Shape.LOGIN, ::verifyEnquiry),                     // E17
    "enquiries/submitServiceProviderReview" to Route(Shape.ENQUIRY, ::submitReview),      // E18
    "services/getAllServices" to Route(Shape.SERVICES, ::allServices),                    // E19
    "services/getAllServicesAsPerArea" to Route(Shape.SERVICES, ::servicesInArea),        // E20
    "enquiries/getEnquiryFormDetails" to Route(Shape.SERVICES, ::enquiryForm),            // E21
    "enquiries/getEnquirySummaryFormDetails" to Route(Shape.SUMMARY, ::summaryForm),      // E22
    "enquiries/getEnquirySummary" to Route(Shape.SUMMARY, ::summary),                     // E23
    "users/addServiceProvider" to Route(Shape.SERVICES, ::addServiceProvider),            // E24
    "enquiries/getEnquiryListingFormDetails" to Route(Shape.ENQUIRY, ::listingForm),      // E25
    "users/preServiceProviderAvailability" to Route(Shape.SERVICES, ::preAvailability),   // E26
    "users/getServiceProviderAvailability" to Route(Shape.SERVICES, ::availability),      // E27
    "packages/getPackages" to Route(Shape.PACKAGES, ::packageList),                       // E28
    "other_services/getPreAddEmergencyContactForm" to Route(Shape.CONTACTS, ::contactForm), // E29
    "other_services/addEmergencyContact" to Route(Shape.CONTACTS, ::addContact),          // E30
    "users/resetPassword_office" to Route(Shape.LOGIN, ::resetPassword),                  // E31
    "users/doLogout" to Route(Shape.LOGIN, ::logout),                                     // E32
    "users/verifyDetails_office" to Route(Shape.LOGIN, ::verifyDetails)                   // E33
)

// ---- shapes and output ---------------------------------------------------------------------

private val none = emptyList<Any>()
private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
val COMPANY_KEYS = listOf(
    "infoId", "latitude", "logoIconImagePath", "logoImagePath", "longitude", "address", "companyName", "contactNumber",
    "serviceproviders_contactNumber", "email", "serviceproviders_email", "isoInformation", "logoIconImage", "logoImage",
    "punchline", "website"
)
val CONTACT_KEYS = listOf(
    "userId", "accessToken", "contactId", "cityId", "categoryId", "firmName", "address", "otherInformation", "landline",
    "alternateLandline", "mobile", "alternateMobile", "contactPerson"
)

fun base(shape: Shape): MutableMap<String, Any?> {
    val m = linkedMapOf<String, Any?>("responseCode" to "200", "responseMessage" to "", "responseClass" to "SUCCESS")
    m += when (shape) {
        Shape.LOGIN -> mapOf("userDetails" to userOut(null), "cities" to none)
        Shape.SERVICES -> mapOf(
            "maxCount" to "0", "occupiedCount" to "0", "remainingCount" to "0", "occupiedCaption" to "",
            "AvailableCaption" to "", "availableCaption" to "", "cities" to none, "services" to none
        )
        Shape.ENQUIRY -> mapOf(
            "enquiries" to mapOf("pendingEnquiries" to none, "completedEnquiries" to none), "serviceProviders" to none,
            "enquiryDetails" to enquiryOut(null), "serviceProviderDetails" to spOut(null, null), "clientDetails" to clientOut(null),
            "reviewDetails" to mapOf("reviewRatingId" to "", "review" to "", "reviewReceivedMessage" to "", "rating" to "0")
        )
        Shape.FEEDBACK -> mapOf(
            "feedbackDetails" to feedbackOut(null), "feedbacks" to mapOf("resolvedFeedbacks" to none, "pendingFeedbacks" to none)
        )
        Shape.ABOUT -> mapOf("companyInfo" to COMPANY_KEYS.associateWith { "" })
        Shape.SUMMARY -> mapOf("totalEnquiries" to "0", "cities" to none, "records" to none, "services" to none)
        Shape.PACKAGES -> mapOf("packages" to none)
        Shape.CONTACTS -> mapOf(
            "totalRecordCount" to "0", "pendingRecords" to "0", "newStartOffset" to "0",
            "categories" to none, "cities" to none, "contacts" to none
        )
    }
    return m
}

fun ok(message: String, vararg values: Pair<String, Any?>): Json = linkedMapOf("responseMessage" to message, *values)

fun imageUrl(host: String, name: String) = if (name.isBlank()) "" else "http://$host/images/$name"

fun addressEditable(u: Rec) =
    u.v("isProfileVerified") != "1" || listOf("address", "cityId", "areaId", "pincode").any { u.v(it).isBlank() }
fun serviceAddressEditable(u: Rec) = u.v("roleId") == "5" && (u.v("isProfileVerified") != "1" || u.v("serviceAreaId").isBlank())

/** The 36 User members; accessToken and verificationCode belong to the reply, not to the record. */
fun userOut(u: Rec?, token: String = "", code: String = ""): Json {
    val m = LinkedHashMap<String, Any?>()
    for (k in USER_TEXT) m[k] = when (k) {
        "accessToken" -> token
        "verificationCode" -> code
        else -> u?.get(k) ?: if (k.startsWith("is")) "0" else ""
    }
    m["showPackageDetails"] = u != null && u.v("roleId") == "5" && u.v("packageId").isNotBlank()
    m["isServiceAddressEditable"] = u != null && serviceAddressEditable(u)
    m["isAddressEditable"] = u != null && addressEditable(u)
    return m
}

fun citiesOut(): List<Json> = Store.cities.map { c ->
    mapOf("cityId" to c.id, "cityName" to c.name, "areas" to c.areas.map {
        mapOf("areaId" to it.id, "areaName" to it.name, "areaCode" to it.code, "pincode" to it.pincode, "shortName" to it.code)
    })
}

fun serviceOut(s: Service, host: String, count: Int = 0): Json = mapOf(
    "serviceId" to s.id, "serviceName" to s.name, "serviceSlug" to s.slug, "description" to s.description,
    "detailed_description" to s.detailed, "serviceIcon" to s.icon, "serviceImage" to s.image,
    "serviceIconPath" to imageUrl(host, s.icon), "serviceImagePath" to imageUrl(host, s.image), "enqCount" to count.toString()
)

fun place(vararg parts: String, pincode: String): String =
    parts.filter { it.isNotBlank() }.joinToString(", ") + if (pincode.isBlank()) "" else " - $pincode"

fun clientAddress(e: Rec) =
    place(e.v("clientAddress"), e.v("clientLandmark"), e.v("clientAreaName"), e.v("clientCityName"), pincode = e.v("clientPincode"))

/** EnquiryDetails; the client's verification code is shown only to the client who raised it (E09). */
fun enquiryOut(e: Rec?, showCode: Boolean = false): Json {
    val ts = e?.v("enquiryDateTimeStamp")?.toLongOrNull()
    fun g(k: String) = e?.get(k) ?: ""
    return linkedMapOf(
        "enquiryId" to g("enquiryId"), "enquiryNumber" to g("enquiryNumber"), "userId" to g("clientUserId"),
        "description" to g("description"), "enquiryStatus" to g("enquiryStatus"),
        "isEnquiryVerified" to (e?.get("isEnquiryVerified") ?: "0"), "verificationCode" to if (showCode) g("verificationCode") else "",
        "serviceId" to g("serviceId"), "serviceName" to (Store.service(g("serviceId"))?.name ?: ""),
        "clientName" to g("clientName"), "clientMobile" to g("clientMobile"),
        "clientFullAddress" to (e?.let(::clientAddress) ?: ""), "clientAddress" to g("clientAddress"),
        "clientAreaName" to g("clientAreaName"), "clientLandmark" to g("clientLandmark"), "clientCityName" to g("clientCityName"),
        "clientPincode" to g("clientPincode"),
        "enquiryTime" to (ts?.let { if (Store.isToday(it)) Store.local(it).format(clock) else Store.showTime(it) } ?: ""),
        "enquiryDateTimeStamp" to (ts?.toString() ?: "0"),
        "serviceProviderName" to (Store.users[g("serviceProviderId")]?.v("fullname") ?: ""),
        "enquiryDateTime" to (ts?.let(Store::showTime) ?: "")
    )
}

/** ServiceProviderDetails of a provider, with the provider's review of the enquiry when one is given. */
fun spOut(sp: Rec?, e: Rec?): Json = linkedMapOf(
    "serviceProviderId" to (sp?.v("userId") ?: ""),
    "address" to (sp?.let { place(it.v("address"), it.v("landmark"), it.v("areaName"), it.v("cityName"), pincode = it.v("pincode")) } ?: ""),
    "serviceProviderStatus" to (e?.v("enquiryStatus") ?: sp?.let { if (it.v("isProfileVerified") == "1") "Verified" else "Unverified" } ?: ""),
    "serviceProviderName" to (sp?.v("fullname") ?: ""), "serviceProviderMobile" to (sp?.v("mobile") ?: ""),
    "serviceProviderRemark" to (e?.v("spRemark") ?: ""), "serviceProviderRating" to (e?.get("spRating") ?: "0"),
    "serviceProviderReviewDate" to (e?.v("spReviewDate") ?: "")
)

fun clientOut(e: Rec?): Json = linkedMapOf(
    "clientName" to (e?.v("clientName") ?: ""), "clientMobile" to (e?.v("clientMobile") ?: ""),
    "clientFullAddress" to (e?.let(::clientAddress) ?: ""), "clientLandmark" to (e?.v("clientLandmark") ?: ""),
    "clientRating" to (e?.get("clientRating") ?: "0"), "clientReviewDate" to (e?.v("clientReviewDate") ?: ""),
    "clientRemark" to (e?.v("clientRemark") ?: "")
)

fun feedbackOut(f: Rec?): Json = linkedMapOf(
    "feedbackId" to (f?.v("feedbackId") ?: ""), "feedbackNumber" to (f?.v("feedbackNumber") ?: ""), "userId" to (f?.v("userId") ?: ""),
    "serviceId" to (f?.v("serviceId") ?: ""), "feedbackSubject" to (f?.v("feedbackSubject") ?: ""),
    "description" to (f?.v("description") ?: ""), "status" to (f?.v("status") ?: ""), "feedbackStatus" to (f?.v("feedbackStatus") ?: ""),
    "feedbackReply" to if (f == null) "" else f.v("feedbackReply").ifBlank { null },
    "serviceName" to (f?.let { Store.service(it.v("serviceId"))?.name } ?: "")
)

fun packageOut(p: Pack): Json = mapOf(
    "packageId" to p.id, "packageName" to p.name, "packageNameSlug" to p.slug, "packageType" to p.type,
    "price" to p.price, "duration" to p.duration, "description" to p.description
)

fun categoryOut(c: Category, host: String): Json = mapOf(
    "categoryId" to c.id, "categoryName" to c.name, "categorySlug" to c.slug, "categoryImage" to c.image,
    "categoryImagePath" to imageUrl(host, c.image)
)

// ---- checks ----------------------------------------------------------------------------------

private val MOBILE = Regex("\\d{10}")
private val PIN = Regex("\\d{6}")
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val LANDLINE = Regex("[0-9 ]{6,20}")

fun need(r: Req, vararg keys: String) {
    keys.firstOrNull { r.s(it).isEmpty() }?.let { fail("403", "Please provide $it.") }
}
fun checkMobile(value: String, key: String = "mobile") { if (!MOBILE.matches(value)) fail("400", "Please enter a valid 10-digit $key.") }
fun checkPin(value: String, key: String = "pincode") { if (!PIN.matches(value)) fail("400", "Please enter a valid 6-digit $key.") }
fun checkEmail(value: String) { if (!EMAIL.matches(value)) fail("400", "Please enter a valid email.") }

/** A = the app token or any live session token. */
fun appAuth(r: Req) {
    val t = r.s("accessToken")
    if (t != Store.appToken && t !in Store.sessions) fail("401", "Invalid access token.")
}

/** S = a live session for the id in idKey; S4/S5 also need that role. */
fun session(r: Req, role: String? = null, idKey: String = "userId"): Caller {
    val token = r.s("accessToken")
    val uid = Store.sessions[token]
    val user = Store.users[uid ?: ""]
    if (uid == null || user == null || uid != r.s(idKey)) fail("401", "Your session has expired. Please log in again.")
    if (role != null && user.v("roleId") != role) fail("401", "Only ${Store.roleName(role)} accounts can do this.")
    return Caller(user, token)
}

/** The area with that id, checked to lie in the city when a city id is given. */
fun areaIn(cityId: String, areaId: String, what: String = "area"): Area {
    val a = Store.area(areaId) ?: fail("400", "Unknown $what.")
    if (cityId.isNotBlank() && a.cityId != cityId) fail("400", "The $what does not belong to the chosen city.")
    return a
}

// ---- auth and OTP ----------------------------------------------------------------------------

fun register(r: Req): Json {                                                               // E01
    appAuth(r)
    need(r, "fullname", "email", "mobile", "password")
    if (!(r.opt("usertype") ?: "Service_Provider").equals("Service_Provider", true)) fail("400", "Only service providers can register.")
    val email = r.s("email"); val mobile = r.s("mobile")
    checkEmail(email); checkMobile(mobile)
    if (Store.userByEmail(email) != null) fail("400", "Email already registered.")
    if (Store.userByMobile(mobile) != null) fail("400", "Mobile number already registered.")
    val u = Store.newUser("5", r.s("fullname"), email, mobile)
    u["firmName"] = r.s("firmName"); u["deviceToken"] = r.s("deviceToken")
    u["passwordHash"] = Store.hash(r.raw("password"))
    val otp = Store.newOtp("register", u.v("userId"), mobile, null)
    Store.sms(mobile, "Your registration code is ${otp.code}. It is valid for ${Store.OTP_MINUTES} minutes.")
    return ok("Registered successfully. Please enter the OTP sent to $mobile.", "userDetails" to userOut(u, code = otp.code))
}

fun verifyDetails(r: Req): Json {                                                          // E33
    appAuth(r)
    need(r, "verificationCode")
    val otp = Store.liveOtps().firstOrNull { it.purpose == "register" && it.code == r.s("verificationCode") }
        ?: fail("400", "Invalid or expired OTP.")
    val u = Store.users[otp.userId] ?: fail("400", "Invalid or expired OTP.")
    u["isMobileNumberVerified"] = "1"
    Store.otps.remove(otp)
    return ok("Mobile number verified.", "userDetails" to userOut(u, Store.newSession(u.v("userId")), otp.code))
}

fun resendOtp(r: Req): Json {                                                              // E05
    val c = session(r)
    need(r, "mobile")
    val mobile = r.s("mobile")
    checkMobile(mobile)
    val owner = Store.userByMobile(mobile)
    if (owner != null && owner !== c.user) fail("400", "Mobile number already registered.")
    Store.otps.removeIf { it.userId == c.id && it.purpose == "mobile" }
    val otp = Store.newOtp("mobile", c.id, mobile, c.token)
    Store.sms(mobile, "Your mobile verification code is ${otp.code}. It is valid for ${Store.OTP_MINUTES} minutes.")
    return ok("OTP sent to $mobile.", "userDetails" to userOut(c.user, c.token, otp.code))
}

fun verifyMobile(r: Req): Json {                                                           // E02
    appAuth(r)
    need(r, "verificationCode", "mobile")
    val code = r.s("verificationCode"); val mobile = r.s("mobile")
    val live = Store.liveOtps()
    val otp = live.firstOrNull { it.purpose == "mobile" && it.code == code && it.mobile == mobile }
        ?: live.firstOrNull { it.purpose == "register" && it.code == code && it.mobile == mobile }
        ?: fail("400", "Invalid OTP.")
    val u = Store.users[otp.userId] ?: fail("400", "Invalid OTP.")
    val owner = Store.userByMobile(mobile)
    if (owner != null && owner !== u) fail("400", "Mobile number already registered.")
    u["mobile"] = mobile; u["isMobileNumberVerified"] = "1"
    Store.otps.remove(otp)
    val token = otp.token?.takeIf { Store.sessions[it] == otp.userId } ?: Store.newSession(otp.userId)
    return ok("Mobile number verified.", "userDetails" to userOut(u, token, otp.code))
}

fun login(r: Req): Json {                                                                  // E03
    appAuth(r)
    need(r, "email", "password")
    val type = r.opt("usertype") ?: "Service_Provider"
    val role = when {
        type.equals("Employee", true) -> "4"
        type.equals("Service_Provider", true) -> "5"
        else -> fail("400", "Unknown user type $type.")
    }
    val u = Store.userByEmail(r.s("email"))
    if (u == null || !Store.passwordMatches(u, r.raw("password"))) fail("400", "Invalid email or password.")
    if (u.v("roleId") != role) fail("400", "This account is not registered as ${Store.roleName(role)}.")
    u["deviceToken"] = r.s("deviceToken"); u["imeiNumber"] = r.s("imeiNumber")
    return ok("Logged in successfully.", "userDetails" to userOut(u, Store.newSession(u.v("userId"))))
}

fun sendPasswordOtp(r: Req): Json {                                                        // E04
    appAuth(r)
    need(r, "mobile")
    val mobile = r.s("mobile")
    val u = Store.userByMobile(mobile)?.takeIf { it.v("roleId") == "4" || it.v("roleId") == "5" }
        ?: fail("400", "Mobile number is not registered.")
    Store.otps.removeIf { it.userId == u.v("userId") && it.purpose == "password" }
    val otp = Store.newOtp("password", u.v("userId"), mobile, null)
    Store.sms(mobile, "Your password reset code is ${otp.code}. It is valid for ${Store.OTP_MINUTES} minutes.")
    return ok("OTP sent to $mobile.")
}

fun resetPassword(r: Req): Json {                                                          // E31
    appAuth(r)
    need(r, "otp", "password")
    val otp = Store.liveOtps().firstOrNull { it.purpose == "password" && it.code == r.s("otp") } ?: fail("400", "Invalid OTP.")
    val u = Store.users[otp.userId] ?: fail("400", "Invalid OTP.")
    val change = r.s("module").equals("change_password", true)
    if (change) {
        need(r, "oldPassword")
        if (!Store.passwordMatches(u, r.raw("oldPassword"))) fail("400", "Old password is incorrect.")
    }
    u["passwordHash"] = Store.hash(r.raw("password"))
    Store.otps.remove(otp)
    Store.sessions.values.removeIf { it == otp.userId }
    return ok(if (change) "Password changed successfully. Please log in again." else "Password reset successfully. Please log in.")
}

fun logout(r: Req): Json {                                                                 // E32
    Store.sessions.remove(r.s("accessToken"))
    return ok("Logged out successfully.")
}

// ---- profile ---------------------------------------------------------------------------------

fun profile(r: Req): Json {                                                                // E06
    val c = session(r)
    return ok("Profile details.", "userDetails" to userOut(c.user, c.token), "cities" to citiesOut())
}

fun updateProfile(r: Req): Json {                                                          // E07
    val c = session(r)
    val u = c.user
    fun pick(k: String, editable: Boolean = true) = if (editable) r.opt(k) ?: u.v(k) else u.v(k)
    val name = pick("fullname"); val address = pick("address"); val landmark = pick("landmark")
    val alternate = pick("alternateMobile")
    val addrOpen = addressEditable(u)
    val cityId = pick("cityId", addrOpen); val areaId = pick("areaId", addrOpen); val pincode = pick("pincode", addrOpen)
    listOf("fullname" to name, "address" to address, "cityId" to cityId, "areaId" to areaId, "landmark" to landmark, "pincode" to pincode)
        .firstOrNull { it.second.isBlank() }?.let { fail("403", "Please provide ${it.first}.") }
    checkPin(pincode)
    if (alternate.isNotBlank()) checkMobile(alternate, "alternate mobile")
    areaIn(cityId, areaId)
    val changes = linkedMapOf("address" to address, "landmark" to landmark, "alternateMobile" to alternate,
        "cityId" to cityId, "areaId" to areaId, "pincode" to pincode)
    if (c.role == "5") {
        val ids = Store.ids(pick("serviceIds"))
        if (ids.isEmpty()) fail("403", "Please select at least one service.")
        ids.firstOrNull { Store.service(it) == null }?.let { fail("400", "Unknown service $it.") }
        val open = serviceAddressEditable(u)
        val sAreaId = pick("serviceAreaId", open)
        if (sAreaId.isBlank()) fail("403", "Please provide serviceAreaId.")
        val sArea = areaIn(pick("serviceCityId", open), sAreaId, "service area")
        val sPin = pick("servicePincode", open).ifBlank { sArea.pincode }
        checkPin(sPin, "service pincode")
        changes += mapOf("serviceIds" to ids.distinct().joinToString(","), "serviceCityId" to sArea.cityId,
            "serviceAreaId" to sArea.id, "servicePincode" to sPin)
    }
    u += changes
    Store.setName(u, name)
    Store.setPlaceNames(u)
    u["isProfileCompleted"] = "1"
    return ok("Profile updated successfully.", "userDetails" to userOut(u, c.token))
}

// ---- catalogue -------------------------------------------------------------------------------

fun allServices(r: Req): Json {                                                            // E08, E19
    session(r)
    return ok("Services.", "cities" to citiesOut(), "services" to Store.services.map { serviceOut(it, r.host) })
}

fun servicesInArea(r: Req): Json {                                                         // E20
    session(r)
    val areaId = r.s("areaId")
    val list = if (areaId.isBlank()) Store.services else areaIn(r.s("cityId"), areaId).let { a -> Store.services.filter { Store.offered(it, a.id) } }
    return ok(if (list.isEmpty()) "No services are offered in this area." else "Services.", "services" to list.map { serviceOut(it, r.host) })
}

fun enquiryForm(r: Req): Json {                                                            // E21
    appAuth(r)
    return ok("Services.", "services" to Store.services.map { serviceOut(it, r.host) })
}

fun packageList(r: Req): Json {                                                            // E28
    session(r, "4")
    return ok("Packages.", "packages" to Store.packages.map(::packageOut))
}

fun companyInfo(r: Req): Json {                                                            // E14
    appAuth(r)
    return ok("Company information.", "companyInfo" to COMPANY_KEYS.associateWith { k ->
        when (k) {
            "logoImagePath" -> imageUrl(r.host, Store.company.v("logoImage"))
            "logoIconImagePath" -> imageUrl(r.host, Store.company.v("logoIconImage"))
            else -> Store.company.v(k)
        }
    })
}

// ---- enquiries -------------------------------------------------------------------------------

private fun newestFirst(list: List<Rec>) = list.sortedByDescending { it.v("enquiryDateTimeStamp").toLongOrNull() ?: 0 }
private fun split(list: List<Rec>): Json = mapOf(
    "pendingEnquiries" to newestFirst(list.filter { it.v("enquiryStatus") == "Pending" }).map { enquiryOut(it) },
    "completedEnquiries" to newestFirst(list.filter { it.v("enquiryStatus") != "Pending" }).map { enquiryOut(it) }
)

fun generateEnquiry(r: Req): Json {                                                        // E09
    val c = session(r)
    need(r, "serviceId")
    val s = Store.service(r.s("serviceId")) ?: fail("400", "Unknown service.")
    val client = c.user
    val areaId = client.v("areaId")
    if (areaId.isBlank()) fail("400", "Please complete your address first.")
    val spId = r.s("serviceProviderId")
    val sp = if (spId.isNotBlank()) {
        Store.users[spId]?.takeIf { it.v("roleId") == "5" && s.id in Store.ids(it.v("serviceIds")) }
            ?: fail("400", "This service provider does not offer ${s.name}.")
    } else {
        Store.users.values.filter { it.v("roleId") == "5" && s.id in Store.ids(it.v("serviceIds")) && it.v("serviceAreaId") == areaId }
            .minByOrNull { p -> Store.enquiries.count { it.v("serviceProviderId") == p.v("userId") && it.v("enquiryStatus") == "Pending" } }
            ?: fail("400", "No service provider offers ${s.name} in your area yet.")
    }
    val ts = r.s("enquiryDateTimeStamp").toLongOrNull() ?: Store.nowSec()
    val e = Store.newEnquiry(client, s.id, sp.v("userId"), r.s("description"), ts, Store.enquiryCode(sp.v("userId")))
    Store.sms(client.v("mobile"), "Code ${e.v("verificationCode")}: give it to the service provider who comes for your ${s.name} enquiry ${e.v("enquiryNumber")}.")
    return ok("Enquiry ${e.v("enquiryNumber")} generated.", "enquiryDetails" to enquiryOut(e, showCode = true),
        "serviceProviderDetails" to spOut(sp, e), "clientDetails" to clientOut(e))
}

fun todayEnquiries(r: Req): Json {                                                         // E10
    val c = session(r)
    val list = Store.enquiries.filter {
        it.v("enquiryStatus") == "Pending" && Store.isToday(it.v("enquiryDateTimeStamp").toLongOrNull() ?: 0) &&
            (c.role == "4" || it.v("serviceProviderId") == c.id)
    }
    return ok(if (list.isEmpty()) "No enquiries for today." else "Today's enquiries.",
        "enquiries" to mapOf("pendingEnquiries" to newestFirst(list).map { enquiryOut(it) }, "completedEnquiries" to none))
}

fun listingForm(r: Req): Json {                                                            // E25
    session(r, "4")
    val sps = Store.users.values.filter { it.v("roleId") == "5" }.sortedBy { it.v("fullname").lowercase() }
    return ok("Service providers.", "serviceProviders" to sps.map { spOut(it, null) })
}

fun providerEnquiries(r: Req): Json {                                                      // E15
    val c = session(r)
    need(r, "serviceProviderId")
    val spId = r.s("serviceProviderId")
    if (c.role == "5" && spId != c.id) fail("401", "You can only see your own enquiries.")
    if (c.role != "4" && c.role != "5") fail("401", "Only office accounts can see enquiries.")
    if (Store.users[spId]?.v("roleId") != "5") fail("400", "Service provider not found.")
    return ok("Enquiries.", "enquiries" to split(Store.enquiries.filter { it.v("serviceProviderId") == spId }))
}

private fun ownEnquiry(c: Caller, enquiryId: String): Rec {
    val e = Store.enquiries.firstOrNull { it.v("enquiryId") == enquiryId } ?: fail("400", "Enquiry not found.")
    if (c.role == "5" && e.v("serviceProviderId") != c.id) fail("400", "This enquiry is not assigned to you.")
    if (c.role != "4" && c.role != "5") fail("401", "Only office accounts can see enquiries.")
    return e
}

fun enquiryDetails(r: Req): Json {                                                         // E16
    val c = session(r)
    need(r, "enquiryId")
    val e = ownEnquiry(c, r.s("enquiryId"))
    return ok("Enquiry details.", "enquiryDetails" to enquiryOut(e), "clientDetails" to clientOut(e),
        "serviceProviderDetails" to spOut(Store.users[e.v("serviceProviderId")], e))
}

fun verifyEnquiry(r: Req): Json {                                                          // E17
    val c = session(r, "5")
    need(r, "verificationCode")
    val e = Store.enquiries.firstOrNull {
        it.v("serviceProviderId") == c.id && it.v("enquiryStatus") == "Pending" && it.v("isEnquiryVerified") == "0" &&
            it.v("verificationCode") == r.s("verificationCode")
    } ?: fail("400", "Invalid OTP.")
    e["isEnquiryVerified"] = "1"
    return ok("Enquiry ${e.v("enquiryNumber")} verified.")
}

fun submitReview(r: Req): Json {                                                           // E18
    val c = session(r, "5")
    need(r, "enquiryId", "rating", "status")
    val e = ownEnquiry(c, r.s("enquiryId"))
    if (e.v("enquiryStatus") != "Pending") fail("400", "Already completed.")
    if (e.v("isEnquiryVerified") != "1") fail("400", "Enquiry not verified.")
    val rating = r.s("rating").toFloatOrNull()?.takeIf { it > 0f && it <= 5f } ?: fail("400", "Please give a rating from 1 to 5.")
    if (!r.s("status").equals("Completed", true)) fail("400", "Unknown status ${r.s("status")}.")
    e["enquiryStatus"] = "Completed"
    e["spRating"] = rating.toString(); e["spRemark"] = r.s("remark"); e["spReviewDate"] = Store.showTime(Store.nowSec())
    return ok("Enquiry ${e.v("enquiryNumber")} completed. Thank you for your review.", "serviceProviderDetails" to spOut(c.user, e))
}

fun summaryForm(r: Req): Json {                                                            // E22
    session(r, "4")
    return ok("Summary form.", "cities" to citiesOut(), "services" to Store.services.map { serviceOut(it, r.host) })
}

fun summary(r: Req): Json {                                                                // E23
    session(r, "4")
    need(r, "cityId")
    val city = Store.city(r.s("cityId")) ?: fail("400", "Unknown city.")
    val serviceId = r.s("serviceId")
    val chosen = if (serviceId.isBlank()) Store.services else listOf(Store.service(serviceId) ?: fail("400", "Unknown service."))
    val inCity = Store.enquiries.filter { it.v("cityId") == city.id }
    val records = chosen.map { s -> s to inCity.count { it.v("serviceId") == s.id } }.filter { it.second > 0 }
    return ok(if (records.isEmpty()) "No enquiries in ${city.name}." else "Enquiries in ${city.name}.",
        "totalEnquiries" to records.sumOf { it.second }.toString(),
        "records" to records.map { serviceOut(it.first, r.host, it.second) })
}

// ---- feedback --------------------------------------------------------------------------------

fun feedbackList(r: Req): Json {                                                           // E13
    val c = session(r)
    val mine = Store.feedbacks.filter { it.v("userId") == c.id }.sortedByDescending { it.v("feedbackId").toLongOrNull() ?: 0 }
    return ok(if (mine.isEmpty()) "No feedback yet." else "Feedback.", "feedbacks" to mapOf(
        "resolvedFeedbacks" to mine.filter { it.v("feedbackStatus") == "Resolved" }.map(::feedbackOut),
        "pendingFeedbacks" to mine.filter { it.v("feedbackStatus") != "Resolved" }.map(::feedbackOut)
    ))
}

fun shareFeedback(r: Req): Json {                                                          // E12
    val c = session(r)
    need(r, "serviceId", "subject")
    val s = Store.service(r.s("serviceId")) ?: fail("400", "Please select a service.")
    val f = Store.newFeedback(c.id, s.id, r.s("subject"), r.s("description"))
    return ok("Thank you, your feedback ${f.v("feedbackNumber")} has been shared.", "feedbackDetails" to feedbackOut(f))
}

fun feedbackDetails(r: Req): Json {                                                        // E11
    val c = session(r)
    need(r, "feedbackId")
    val f = Store.feedbacks.firstOrNull { it.v("feedbackId") == r.s("feedbackId") && it.v("userId") == c.id }
        ?: fail("400", "Feedback not found.")
    return ok("Feedback details.", "feedbackDetails" to feedbackOut(f))
}

// ---- service providers (employee) ------------------------------------------------------------

fun addServiceProvider(r: Req): Json {                                                     // E24
    val c = session(r, "4", "employeeId")
    need(r, "fullName", "firmName", "email", "mobile", "address", "cityId", "areaId", "pincode", "serviceIds", "serviceAreaId", "packageId")
    val email = r.s("email"); val mobile = r.s("mobile")
    checkEmail(email); checkMobile(mobile); checkPin(r.s("pincode"))
    if (r.s("alternateMobile").isNotBlank()) checkMobile(r.s("alternateMobile"), "alternate mobile")
    if (Store.userByEmail(email) != null) fail("400", "Email already registered.")
    if (Store.userByMobile(mobile) != null) fail("400", "Mobile number already registered.")
    val area = areaIn(r.s("cityId"), r.s("areaId"))
    val sArea = areaIn(r.s("serviceCityId"), r.s("serviceAreaId"), "service area")
    val sPin = r.s("servicePincode").ifBlank { sArea.pincode }
    checkPin(sPin, "service pincode")
    val services = Store.ids(r.s("serviceIds")).distinct().map { Store.service(it) ?: fail("400", "Unknown service $it.") }
    for (s in services) {
        if (!Store.offered(s, sArea.id)) fail("400", "${s.name} is not offered in ${sArea.name}.")
        if (Store.occupied(s.id, sArea.id) >= Store.maxCount(s, sArea.id)) fail("400", "No vacancy for ${s.name} in ${sArea.name}.")
    }
    val p = Store.pack(r.s("packageId")) ?: fail("400", "Unknown package.")
    val paid = !p.type.equals("Free", true)
    if (paid) {
        need(r, "paymentMode", "amount")
        if ((r.s("amount").toDoubleOrNull() ?: 0.0) <= 0.0) fail("400", "Please enter a valid amount.")
        when (r.s("paymentMode").lowercase()) {
            "cash" -> {}
            "online" -> need(r, "transactionNumber")
            "cheque" -> need(r, "chequeNumber", "chequeDate", "bankName", "branchName")
            else -> fail("400", "Unknown payment mode ${r.s("paymentMode")}.")
        }
    }
    val u = Store.newUser("5", r.s("fullName"), email, mobile)
    u += mapOf(
        "firmName" to r.s("firmName"), "alternateMobile" to r.s("alternateMobile"), "address" to r.s("address"),
        "cityId" to area.cityId, "areaId" to area.id, "landmark" to r.s("landmark"), "pincode" to r.s("pincode"),
        "serviceIds" to services.joinToString(",") { it.id }, "serviceCityId" to sArea.cityId, "serviceAreaId" to sArea.id,
        "servicePincode" to sPin, "isProfileCompleted" to "1", "isProfileVerified" to "1", "isMobileNumberVerified" to "0",
        "addedBy" to c.id, "deviceToken" to r.s("deviceToken"), "imeiNumber" to r.s("imeiNumber")
    )
    if (r.raw("password").isNotBlank()) u["passwordHash"] = Store.hash(r.raw("password"))
    Store.setPlaceNames(u)
    Store.assignPackage(u, p, LocalDate.now())
    Store.payments += linkedMapOf(
        "paymentId" to Store.nextId(Store.payments, "paymentId"), "spUserId" to u.v("userId"), "employeeId" to c.id,
        "packageId" to p.id, "paymentMode" to if (paid) r.s("paymentMode") else "Free", "amount" to if (paid) r.s("amount") else "0",
        "transactionNumber" to r.s("transactionNumber"), "chequeNumber" to r.s("chequeNumber"), "chequeDate" to r.s("chequeDate"),
        "bankName" to r.s("bankName"), "branchName" to r.s("branchName"),
        "paymentDateTime" to r.s("paymentDateTime").ifBlank { Store.showTime(Store.nowSec()) }, "date" to LocalDate.now().toString()
    )
    val howToLogIn = if (u.v("passwordHash").isBlank()) " They can set a password with Forgot Password using mobile $mobile." else ""
    return ok("Service provider ${u.v("fullname")} (${u.v("userNumber")}) added.$howToLogIn")
}

fun preAvailability(r: Req): Json {                                                        // E26
    session(r, "4")
    return ok("Cities.", "cities" to citiesOut())
}

fun availability(r: Req): Json {                                                           // E27
    session(r, "4")
    need(r, "areaId", "serviceId")
    val a = areaIn(r.s("cityId"), r.s("areaId"))
    val s = Store.service(r.s("serviceId")) ?: fail("400", "Unknown service.")
    val max = Store.maxCount(s, a.id); val occupied = Store.occupied(s.id, a.id)
    return ok("${s.name} in ${a.name}: $occupied of $max places occupied.",
        "maxCount" to max.toString(), "occupiedCount" to occupied.toString(), "remainingCount" to maxOf(0, max - occupied).toString(),
        "occupiedCaption" to "Occupied", "AvailableCaption" to "Available", "availableCaption" to "Available")
}

// ---- emergency contacts (employee) -------------------------------------------------------------

fun contactForm(r: Req): Json {                                                            // E29
    session(r, "4")
    return ok("Contact form details.", "categories" to Store.categories.map { categoryOut(it, r.host) }, "cities" to citiesOut())
}

fun addContact(r: Req): Json {                                                             // E30
    val c = session(r, "4")
    need(r, "cityId", "categoryId", "address")
    Store.city(r.s("cityId")) ?: fail("400", "Unknown city.")
    Store.categories.firstOrNull { it.id == r.s("categoryId") } ?: fail("400", "Unknown category.")
    if (r.s("firmName").isBlank() && r.s("contactPerson").isBlank()) fail("403", "Please provide firmName or contactPerson.")
    for (k in listOf("mobile", "alternateMobile")) if (r.s(k).isNotBlank()) checkMobile(r.s(k), k)
    for (k in listOf("landline", "alternateLandline"))
        if (r.s(k).isNotBlank() && !LANDLINE.matches(r.s(k))) fail("400", "Please enter a valid $k.")
    if (listOf("mobile", "alternateMobile", "landline", "alternateLandline").all { r.s(it).isBlank() })
        fail("403", "Please provide at least one contact number.")
    val rec: Rec = LinkedHashMap()
    for (k in CONTACT_KEYS) rec[k] = r.s(k)
    rec["contactId"] = Store.nextId(Store.contacts, "contactId"); rec["userId"] = c.id; rec["accessToken"] = ""
    Store.contacts += rec
    return ok("Emergency contact added.", "contacts" to listOf(CONTACT_KEYS.associateWith { rec.v(it) }), "totalRecordCount" to "1")
}
