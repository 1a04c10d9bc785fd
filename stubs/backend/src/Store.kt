// Stand-in for the app's REST backend, used by the tests and the start command:
// the in-memory state (users, sessions, OTPs, catalogue, enquiries, feedback, contacts, SMS outbox)
// and the loading of data/seed.json. Every access is synchronized on this object.
package com.zaltano.hellosmart.backend

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A stored record (user, enquiry, feedback, contact, payment): text values by key. */
typealias Rec = MutableMap<String, String>

class Area(val id: String, val name: String, val code: String, val pincode: String, val cityId: String)
class City(val id: String, val name: String, val areas: List<Area>)
class Service(
    val id: String, val name: String, val slug: String, val description: String, val detailed: String,
    val icon: String, val image: String, val areaIds: Set<String>, val maxCounts: Map<String, Int>
)
class Pack(
    val id: String, val name: String, val slug: String, val type: String, val price: String,
    val duration: String, val description: String, val days: Long
)
class Category(val id: String, val name: String, val slug: String, val image: String)
class Otp(val code: String, val purpose: String, val userId: String, val mobile: String, val token: String?, val expiresAt: Long)

object Store {
    private val moshi = Moshi.Builder().build()
    val json: JsonAdapter<Map<String, Any?>> = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val random = SecureRandom()
    private val displayTime = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a", Locale.ENGLISH)
    const val OTP_MINUTES = 10L

    var appToken = "YOUR_DEFAULT_ACCESS_TOKEN"
    var defaultMaxCount = 5
    val users = LinkedHashMap<String, Rec>()
    val sessions = HashMap<String, String>()          // token -> userId
    val otps = ArrayList<Otp>()
    val cities = ArrayList<City>()
    val services = ArrayList<Service>()
    val packages = ArrayList<Pack>()
    val payments = ArrayList<Rec>()
    val enquiries = ArrayList<Rec>()
    val feedbacks = ArrayList<Rec>()
    val categories = ArrayList<Category>()
    val contacts = ArrayList<Rec>()
    val company = LinkedHashMap<String, String>()
    val outbox = ArrayList<Pair<String, String>>()
    private var loaded = false

    @Synchronized fun ensureLoaded() { if (!loaded) reset() }

    /** Reloads the seed and drops sessions, OTPs and the outbox. */
    @Synchronized fun reset() {
        listOf(users, sessions, company).forEach { it.clear() }
        listOf(otps, cities, services, packages, payments, enquiries, feedbacks, categories, contacts, outbox).forEach { it.clear() }
        load(json.fromJson(readSeed()) ?: error("seed.json is empty"))
        loaded = true
    }

    private fun readSeed(): String =
        Store::class.java.getResourceAsStream("/seed.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: File("stubs/backend/data/seed.json").takeIf { it.isFile }?.readText()
            ?: error("seed.json not found on the class path nor at stubs/backend/data/seed.json")

    /** A PNG of the data folder's images/, from the class path or the working directory. */
    fun image(name: String): ByteArray? {
        if (!Regex("[A-Za-z0-9._-]+").matches(name) || name.startsWith(".")) return null
        return Store::class.java.getResourceAsStream("/images/$name")?.use { it.readBytes() }
            ?: File("stubs/backend/data/images/$name").takeIf { it.isFile }?.readBytes()
    }

    // ---- seed ------------------------------------------------------------------------------

    @Suppress("UNCHECKED_CAST")
    private fun list(v: Any?): List<Map<String, Any?>> = (v as? List<Map<String, Any?>>) ?: emptyList()
    private fun Map<String, Any?>.t(k: String): String = text(this[k]) ?: ""

    private fun load(seed: Map<String, Any?>) {
        appToken = seed.t("appToken").ifBlank { "YOUR_DEFAULT_ACCESS_TOKEN" }
        defaultMaxCount = seed.t("defaultMaxCount").toIntOrNull() ?: 5
        for (c in list(seed["cities"])) {
            val id = c.t("cityId")
            cities += City(id, c.t("cityName"), list(c["areas"]).map {
                Area(it.t("areaId"), it.t("areaName"), it.t("areaCode"), it.t("pincode"), id)
            })
        }
        for (s in list(seed["services"])) {
            @Suppress("UNCHECKED_CAST")
            val max = (s["maxCounts"] as? Map<String, Any?>).orEmpty().mapValues { (text(it.value) ?: "").toIntOrNull() ?: defaultMaxCount }
            services += Service(
                s.t("serviceId"), s.t("serviceName"), s.t("serviceSlug"), s.t("description"), s.t("detailed_description"),
                s.t("serviceIcon"), s.t("serviceImage"), (s["areaIds"] as? List<*>).orEmpty().mapNotNull { text(it) }.toSet(), max
            )
        }
        for (p in list(seed["packages"])) packages += Pack(
            p.t("packageId"), p.t("packageName"), p.t("packageNameSlug"), p.t("packageType"), p.t("price"),
            p.t("duration"), p.t("description"), p.t("durationDays").toLongOrNull() ?: 30
        )
        @Suppress("UNCHECKED_CAST")
        (seed["companyInfo"] as? Map<String, Any?>).orEmpty().forEach { (k, v) -> company[k] = text(v) ?: "" }
        for (c in list(seed["categories"])) categories += Category(c.t("categoryId"), c.t("categoryName"), c.t("categorySlug"), c.t("categoryImage"))

        for (u in list(seed["users"])) {
            val rec = newUser(u.t("roleId"), u.t("fullname"), u.t("email"), u.t("mobile"), u.t("userId").ifBlank { null })
            for (k in USER_TEXT) if (k in u && k != "accessToken" && k != "verificationCode") rec[k] = u.t(k)
            rec["roleName"] = roleName(rec.v("roleId"))
            rec["serviceIds"] = normIds(rec.v("serviceIds"))
            rec["addedBy"] = u.t("addedBy")
            if (u.t("password").isNotEmpty()) rec["passwordHash"] = hash(u.t("password"))
            setPlaceNames(rec)
            pack(rec.v("packageId"))?.let { p ->
                assignPackage(rec, p, LocalDate.now().minusDays(u.t("packageActivatedDaysAgo").toLongOrNull() ?: 0))
            }
        }
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        for (e in list(seed["enquiries"])) {
            val days = e.t("daysAgo").toLongOrNull() ?: 0
            val back = days * 86400 + (e.t("hoursAgo").toLongOrNull() ?: 0) * 3600 + (e.t("minutesAgo").toLongOrNull() ?: 0) * 60
            var ts = nowSec() - back
            if (days == 0L && ts < today) ts = today       // "today" enquiries stay on today's date
            val client = users[e.t("clientUserId")] ?: error("seed enquiry ${e.t("enquiryId")}: unknown client")
            val rec = newEnquiry(client, e.t("serviceId"), e.t("serviceProviderId"), e.t("description"), ts, e.t("verificationCode"), e.t("enquiryId"))
            rec["enquiryStatus"] = e.t("enquiryStatus").ifBlank { "Pending" }
            rec["isEnquiryVerified"] = e.t("isEnquiryVerified").ifBlank { "0" }
            if (e.t("clientRating").isNotBlank()) {
                rec["clientRating"] = e.t("clientRating"); rec["clientRemark"] = e.t("clientRemark")
                rec["clientReviewDate"] = showTime(ts + 3 * 3600)
            }
            if (e.t("spRating").isNotBlank()) {
                rec["spRating"] = e.t("spRating"); rec["spRemark"] = e.t("spRemark")
                rec["spReviewDate"] = showTime(ts + 2 * 3600)
            }
        }
        for (f in list(seed["feedbacks"])) {
            val rec = newFeedback(f.t("userId"), f.t("serviceId"), f.t("subject"), f.t("description"), f.t("feedbackId"))
            rec["feedbackStatus"] = f.t("feedbackStatus").ifBlank { "Pending" }
            rec["feedbackReply"] = f.t("feedbackReply")
        }
        for (c in list(seed["contacts"])) contacts += c.mapValues { text(it.value) ?: "" }.toMutableMap()
    }

    // ---- records ---------------------------------------------------------------------------

    fun nextId(recs: Collection<Rec>, key: String): String = ((recs.mapNotNull { it[key]?.toLongOrNull() }.maxOrNull() ?: 0) + 1).toString()

    fun roleName(roleId: String) = when (roleId) { "4" -> "Employee"; "5" -> "Service Provider"; "3" -> "Client"; else -> "" }

    fun newUser(roleId: String, fullname: String, email: String, mobile: String, id: String? = null): Rec {
        val userId = id ?: nextId(users.values, "userId")
        val rec: Rec = LinkedHashMap()
        for (k in USER_TEXT) rec[k] = ""
        rec.remove("accessToken"); rec.remove("verificationCode")
        val prefix = when (roleId) { "4" -> "HSE"; "5" -> "HSP"; else -> "HSC" }
        rec += mapOf(
            "userId" to userId, "userNumber" to prefix + userId.padStart(4, '0'), "roleId" to roleId, "roleName" to roleName(roleId),
            "email" to email, "mobile" to mobile, "isMobileNumberVerified" to "0", "isProfileCompleted" to "0", "isProfileVerified" to "0",
            "passwordHash" to "", "deviceToken" to "", "imeiNumber" to "", "addedBy" to "", "createdAt" to nowSec().toString()
        )
        setName(rec, fullname)
        users[userId] = rec
        return rec
    }

    fun setName(u: Rec, fullname: String) {
        val parts = fullname.trim().split(Regex("\\s+"), limit = 2)
        u["fullname"] = fullname.trim(); u["firstname"] = parts[0]; u["lastname"] = parts.getOrElse(1) { "" }
    }

    /** Fills cityName/areaName and serviceCityName/serviceAreaName from the ids. */
    fun setPlaceNames(u: Rec) {
        u["cityName"] = city(u.v("cityId"))?.name ?: ""
        u["areaName"] = area(u.v("areaId"))?.name ?: ""
        u["serviceCityName"] = city(u.v("serviceCityId"))?.name ?: ""
        u["serviceAreaName"] = area(u.v("serviceAreaId"))?.name ?: ""
    }

    fun assignPackage(u: Rec, p: Pack, from: LocalDate) {
        u["packageId"] = p.id; u["packageName"] = p.name
        u["packageActivationDate"] = from.toString(); u["packageExpiryDate"] = from.plusDays(p.days).toString()
    }

    fun newEnquiry(client: Rec, serviceId: String, spId: String, description: String, ts: Long, code: String, id: String = ""): Rec {
        val enquiryId = id.ifBlank { nextId(enquiries, "enquiryId") }
        val rec: Rec = linkedMapOf(
            "enquiryId" to enquiryId, "enquiryNumber" to "ENQ" + enquiryId.padStart(4, '0'), "clientUserId" to client.v("userId"),
            "clientName" to client.v("fullname"), "clientMobile" to client.v("mobile"), "clientAddress" to client.v("address"),
            "clientAreaName" to client.v("areaName"), "clientLandmark" to client.v("landmark"), "clientCityName" to client.v("cityName"),
            "clientPincode" to client.v("pincode"), "cityId" to client.v("cityId"), "serviceId" to serviceId,
            "serviceProviderId" to spId, "description" to description, "enquiryDateTimeStamp" to ts.toString(),
            "enquiryStatus" to "Pending", "isEnquiryVerified" to "0", "verificationCode" to code,
            "clientRating" to "0", "clientRemark" to "", "clientReviewDate" to "",
            "spRating" to "0", "spRemark" to "", "spReviewDate" to ""
        )
        enquiries += rec
        return rec
    }

    fun newFeedback(userId: String, serviceId: String, subject: String, description: String, id: String = ""): Rec {
        val feedbackId = id.ifBlank { nextId(feedbacks, "feedbackId") }
        val rec: Rec = linkedMapOf(
            "feedbackId" to feedbackId, "feedbackNumber" to "FB" + feedbackId.padStart(4, '0'), "userId" to userId,
            "serviceId" to serviceId, "feedbackSubject" to subject, "description" to description, "status" to "1",
            "feedbackStatus" to "Pending", "feedbackReply" to "", "createdAt" to nowSec().toString()
        )
        feedbacks += rec
        return rec
    }

    // ---- look-ups --------------------------------------------------------------------------

    fun city(id: String) = cities.firstOrNull { it.id == id }
    fun area(id: String) = cities.flatMap { it.areas }.firstOrNull { it.id == id }
    fun service(id: String) = services.firstOrNull { it.id == id }
    fun pack(id: String) = packages.firstOrNull { it.id == id }
    fun userByEmail(email: String) = users.values.firstOrNull { it.v("email").equals(email.trim(), ignoreCase = true) }
    fun userByMobile(mobile: String) = users.values.firstOrNull { it.v("mobile") == mobile.trim() }
    fun ids(serviceIds: String) = serviceIds.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    fun normIds(serviceIds: String) = ids(serviceIds).distinct().joinToString(",")

    fun offered(s: Service, areaId: String) = s.areaIds.isEmpty() || areaId in s.areaIds
    fun maxCount(s: Service, areaId: String) = if (!offered(s, areaId)) 0 else s.maxCounts[areaId] ?: defaultMaxCount
    /** Service providers (role 5) offering the service whose service area is the area. */
    fun occupied(serviceId: String, areaId: String) = users.values.count {
        it.v("roleId") == "5" && serviceId in ids(it.v("serviceIds")) && it.v("serviceAreaId") == areaId
    }

    // ---- sessions, passwords, OTPs, SMS -----------------------------------------------------

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    fun token(): String = ByteArray(20).also { random.nextBytes(it) }.let(::hex)

    fun newSession(userId: String): String = token().also { sessions[it] = userId }

    fun hash(password: String, salt: String = hex(ByteArray(8).also { random.nextBytes(it) })): String =
        salt + ":" + hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).toByteArray(Charsets.UTF_8)))

    fun passwordMatches(u: Rec, password: String): Boolean {
        val stored = u.v("passwordHash")
        return stored.contains(":") && hash(password, stored.substringBefore(":")) == stored
    }

    fun liveOtps(): List<Otp> {
        val now = System.currentTimeMillis()
        otps.removeIf { it.expiresAt < now }
        return otps
    }

    /** A 6-digit code unique among live OTPs, valid for OTP_MINUTES. */
    fun newOtp(purpose: String, userId: String, mobile: String, token: String?): Otp {
        val live = liveOtps().map { it.code }.toSet()
        var code: String
        do { code = "%06d".format(random.nextInt(1_000_000)) } while (code in live)
        return Otp(code, purpose, userId, mobile, token, System.currentTimeMillis() + OTP_MINUTES * 60_000).also { otps += it }
    }

    /** A 4-digit enquiry code unique among the provider's unverified enquiries. */
    fun enquiryCode(spId: String): String {
        val taken = enquiries.filter { it.v("serviceProviderId") == spId && it.v("isEnquiryVerified") != "1" }.map { it.v("verificationCode") }.toSet()
        var code: String
        do { code = "%04d".format(1000 + random.nextInt(9000)) } while (code in taken)
        return code
    }

    // Adds the message to outbox and prints it to standard output; no text message is actually
    // sent to the number.
    fun sms(mobile: String, text: String) {
        outbox += mobile to text
        println("SMS to $mobile: $text")
    }

    // ---- time ------------------------------------------------------------------------------

    fun nowSec() = System.currentTimeMillis() / 1000
    fun local(ts: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(ts), ZoneId.systemDefault())
    fun showTime(ts: Long): String = local(ts).format(displayTime)
    fun isToday(ts: Long) = local(ts).toLocalDate() == LocalDate.now()
}

/** A record's value, "" when absent. */
fun Map<String, String>.v(k: String): String = this[k] ?: ""

/** Text of a JSON scalar (Moshi reads numbers as Double); null for absent, null or non-scalar values. */
fun text(v: Any?): String? = when (v) {
    is String -> v
    is Double -> if (v % 1.0 == 0.0 && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()
    is Number, is Boolean -> v.toString()
    else -> null
}

/** The User model's text members, in declaration order; the three Boolean members follow in Handlers.userOut. */
val USER_TEXT = listOf(
    "userId", "userNumber", "fullname", "firstname", "lastname", "firmName", "email", "mobile", "alternateMobile",
    "accessToken", "roleId", "roleName", "verificationCode", "isProfileCompleted", "isProfileVerified",
    "isMobileNumberVerified", "address", "cityId", "cityName", "areaId", "areaName", "landmark", "pincode",
    "serviceIds", "serviceCityId", "serviceCityName", "serviceAreaId", "serviceAreaName", "servicePincode",
    "packageId", "packageName", "packageActivationDate", "packageExpiryDate"
)
