package com.zaltano.hellosmart

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Telephony
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.zaltano.hellosmart.backend.Backend
import com.zaltano.hellosmart.backend.Store
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.VerifyPrams
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.services.MyFirebaseInstanceIDService
import com.zaltano.hellosmart.ui.contacts.AddContactActivity
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.onboarding.ForgotPasswordActivity
import com.zaltano.hellosmart.ui.onboarding.LoginActivity
import com.zaltano.hellosmart.ui.onboarding.MyProfileActivity
import com.zaltano.hellosmart.ui.onboarding.RegistrationActivity
import com.zaltano.hellosmart.ui.onboarding.VerifyMobileActivity
import com.zaltano.hellosmart.ui.onboarding.WebViewActivity
import com.zaltano.hellosmart.utils.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Jobs 2 to 8, 22 and 23, and the rules they rest on. */
class OnboardingTest : AppTest() {

    /**
     * Reads the code from the newest text sent to that mobile, so after a resend it returns the
     * second code, not the first.
     */
    private fun lastOtp(mobile: String): String {
        // last throws NoSuchElementException when nothing was texted to the number, so callers
        // wait for the outbox first.
        val sms = Backend.outbox.last { it.first == mobile }
        // Takes the first run of 4 to 8 digits; a longer run of digits would yield only its first
        // eight.
        return Regex("\\d{4,8}").find(sms.second)!!.value
    }

    /**
     * Fills all five registration fields with valid values and submits; the password secret1 is
     * reused later to log the new user in.
     */
    private fun register(name: String, email: String, mobile: String): RegistrationActivity {
        val registration = start(RegistrationActivity::class.java)
        registration.type(R.id.edtFullName, name)
        registration.type(R.id.edtRegisterEmail, email)
        registration.type(R.id.edtRegisterMobile, mobile)
        registration.type(R.id.edtRegisterPassword, "secret1")
        registration.type(R.id.edtConfirmPassword, "secret1")
        // Only submits; callers await the next screen themselves.
        registration.tap(R.id.btnRegistration)
        return registration
    }

    /**
     * Checks that an employee login stores the session flag, role 4 and the server's user id in
     * preferences.
     */
    @Test
    fun employeeLogsInAndSeesTheirEnquiries() {
        val dashboard = signInEmployee()
        assertTrue(prefs.getBoolean(Key.ISLOGGEDIN, false))
        assertEquals("4", prefs.getString(Key.ROLEID, null))
        assertEquals(Store.userByEmail(EMPLOYEE_EMAIL)!!["userId"], prefs.getString(Key.USERID, null))
        val list = dashboard.findViewById<android.support.v7.widget.RecyclerView>(R.id.rvDashboardList)
        // Enquiries load asynchronously, so this polls until the list shows at least one row.
        waitUntil("today's enquiries") { list.adapter!!.itemCount > 0 }
    }

    /**
     * Email format is checked before the password, and only a well-formed pair reaches the server.
     */
    @Test
    fun loginChecksEmailThenPasswordThenAsksServer() {
        val login = start(LoginActivity::class.java)
        login.type(R.id.edtEmail, "not-an-email")
        login.tap(R.id.btnLogin)
        assertEquals("Please enter valid email address.", login.errorOf(R.id.input_layout_email))
        login.type(R.id.edtEmail, PROVIDER_EMAIL)
        login.tap(R.id.btnLogin)
        assertEquals("Please enter password.", login.errorOf(R.id.input_layout_password))
        login.type(R.id.edtPassword, "wrong-password")
        login.tap(R.id.btnLogin)
        // Waits for a non-empty toast, since the server's rejection arrives asynchronously.
        waitUntil("the server's answer") { toast() != null && toast() != "" }
        assertEquals("Invalid email or password.", toast())
        assertFalse(prefs.getBoolean(Key.ISLOGGEDIN, false))
    }

    /**
     * The employee's valid credentials fail while the provider role is selected, and the same
     * screen then signs the provider in with role 5.
     */
    @Test
    fun loginRoleDefaultsToServiceProvider() {
        // The provider radio button starts checked, so an employee must switch it.
        val login = start(LoginActivity::class.java)
        login.type(R.id.edtEmail, EMPLOYEE_EMAIL)
        login.type(R.id.edtPassword, EMPLOYEE_PASSWORD)
        login.tap(R.id.btnLogin)
        // Any toast counts as the reply here; the assertion below is what shows the login was
        // refused.
        waitUntil("the server's answer") { toast() != null }
        assertFalse(prefs.getBoolean(Key.ISLOGGEDIN, false))
        signInProvider()
        assertEquals("5", prefs.getString(Key.ROLEID, null))
    }

    /**
     * Registration sends an OTP to the new mobile, and entering it logs the user in and opens My
     * Profile.
     */
    @Test
    fun registrationVerifiedByOtpOpensProfile() {
        val registration = register("Nina New", "nina@office.example", "9222222222")
        val verify = next(registration, VerifyMobileActivity::class.java)
        assertEquals("Verify Details", verify.supportActionBar!!.title)
        // The verify screen receives the registered number prefilled.
        assertEquals("9222222222", verify.textOf(R.id.edtVerifyMobileNumber))
        verify.type(R.id.edtOTP, lastOtp("9222222222"))
        verify.tap(R.id.btnVerifyOtp)
        next(verify, MyProfileActivity::class.java)
        assertTrue(prefs.getBoolean(Key.ISLOGGEDIN, false))
        assertEquals("nina@office.example", prefs.getString(Key.EMAIL, null))

        // The profile is incomplete, so a later login lands on the profile too.
        prefs.edit().clear().apply()
        // Logging in again with the registration password lands on the profile because nothing has
        // been completed yet.
        val login = start(LoginActivity::class.java)
        login.type(R.id.edtEmail, "nina@office.example")
        login.type(R.id.edtPassword, "secret1")
        login.tap(R.id.btnLogin)
        next(login, MyProfileActivity::class.java)
    }

    /**
     * Each tap reveals only the first failing field, so fields are fixed one at a time in screen
     * order.
     */
    @Test
    fun registrationChecksFieldsInOrder() {
        val registration = start(RegistrationActivity::class.java)
        registration.tap(R.id.btnRegistration)
        assertEquals("Please enter your full name.", registration.errorOf(R.id.input_layout_name))
        registration.type(R.id.edtFullName, "Nina")
        registration.type(R.id.edtRegisterEmail, "nina@")
        registration.tap(R.id.btnRegistration)
        assertEquals("Please enter valid email address.", registration.errorOf(R.id.input_layout_register_email))
        registration.type(R.id.edtRegisterEmail, "nina@office.example")
        // A dash makes the number invalid even though it holds ten digits.
        registration.type(R.id.edtRegisterMobile, "98765-4321")
        registration.tap(R.id.btnRegistration)
        assertEquals("Please enter valid mobile number.", registration.errorOf(R.id.input_layout_register_mobile))
        registration.type(R.id.edtRegisterMobile, "9876543210")
        registration.tap(R.id.btnRegistration)
        assertEquals("Please enter password.", registration.errorOf(R.id.input_layout_register_password))
        // A three-character password passes the password check; the next failure is about the
        // confirmation.
        registration.type(R.id.edtRegisterPassword, "abc")
        registration.tap(R.id.btnRegistration)
        assertEquals("Please enter confirm password.", registration.errorOf(R.id.input_layout_confirm_pass))
        registration.type(R.id.edtConfirmPassword, "abd")
        registration.tap(R.id.btnRegistration)
        assertEquals("Password does not match with the confirm password.", registration.errorOf(R.id.input_layout_confirm_pass))
        // No OTP was texted, so none of these failures reached registration on the server.
        assertTrue(Backend.outbox.isEmpty())
    }

    /**
     * The terms text carries two clickable spans that open the same WebView screen with different
     * titles and pages.
     */
    @Test
    fun termsAndPrivacyLinksOpenTheirPages() {
        val registration = start(RegistrationActivity::class.java)
        val text = registration.view<TextView>(R.id.txtTermsAndPP).text as Spanned
        // Spans are sorted by their start offset so that index 0 is the first link in the sentence
        // and index 1 the second.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(2, spans.size)
        spans[0].onClick(registration.view(R.id.txtTermsAndPP))
        val terms = next(registration, WebViewActivity::class.java)
        assertEquals("Terms of Services", terms.supportActionBar!!.title)
        assertEquals("http://www.app-legal.example/terms_and_conditions",
            shadowOf(terms.findViewById<WebView>(R.id.webViewActivity)).lastLoadedUrl)
        spans[1].onClick(registration.view(R.id.txtTermsAndPP))
        val privacy = next(registration, WebViewActivity::class.java)
        assertEquals("Privacy Policy", privacy.supportActionBar!!.title)
    }

    /**
     * Covers the mobile-change flow: a lost request, a real send, the resend countdown, and
     * verification writing the number locally and on the server.
     */
    @Test
    fun changedMobileIsVerifiedWithOtpAfterResend() {
        signInProvider()
        val verify = start(VerifyMobileActivity::class.java)
        assertEquals("Verify Mobile Number", verify.supportActionBar!!.title)
        // Verify stays disabled until an OTP has been requested.
        assertFalse(verify.view<View>(R.id.btnVerifyOtp).isEnabled)
        verify.type(R.id.edtVerifyMobileNumber, "9111111111")
        // A request that gets no answer leaves Confirm free to send it again.
        Backend.outage = -1
        verify.tap(R.id.btnConfirmMobile)
        waitForReply()
        assertTrue(verify.view<View>(R.id.btnConfirmMobile).isEnabled)
        Backend.outage = null
        verify.tap(R.id.btnConfirmMobile)
        waitUntil("the OTP") { Backend.outbox.any { it.first == "9111111111" } }
        waitForReply()
        assertFalse(verify.view<View>(R.id.btnResendOtp).isEnabled)
        // Moves the main looper's clock 91 seconds ahead, enough for the resend countdown to
        // finish and re-enable the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertTrue(verify.view<View>(R.id.btnResendOtp).isEnabled)
        assertEquals("Resend OTP", verify.textOf(R.id.btnResendOtp))
        verify.tap(R.id.btnResendOtp)
        // Two texts to the number means one from Confirm and one from Resend, and lastOtp then
        // picks the second.
        waitUntil("the second OTP") { Backend.outbox.count { it.first == "9111111111" } == 2 }
        verify.type(R.id.edtOTP, lastOtp("9111111111"))
        verify.tap(R.id.btnVerifyOtp)
        waitUntil("the screen to close") { verify.isFinishing }
        assertEquals("9111111111", prefs.getString(Key.MOBILE, null))
        assertEquals("9111111111", Store.userByEmail(PROVIDER_EMAIL)!!["mobile"])
    }

    /**
     * An SMS fills the OTP field of whichever verify screen is open, ignores a destroyed one, and
     * also works on the reset-password screen.
     */
    @Test
    fun smsOtpFillsTheOpenScreenOnly() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(VerifyMobileActivity::class.java).setup()
        // The text also holds a ten-digit number, yet the field must receive only the six-digit
        // code.
        app.sendBroadcast(smsIntent("Call 9000000002. Your OTP is 482913"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("482913", controller.get().textOf(R.id.edtOTP))

        // After destroy, the next broadcast must leave the old value in place.
        controller.pause().stop().destroy()
        app.sendBroadcast(smsIntent("Your OTP is 555123"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("482913", controller.get().textOf(R.id.edtOTP))

        val forgot = start(ForgotPasswordActivity::class.java)
        // A four-digit code is accepted as well.
        app.sendBroadcast(smsIntent("Your OTP is 7731"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("7731", forgot.textOf(R.id.edtOTP))
    }

    /**
     * Forgot-password is reached from login, survives one unanswered request, and the new password
     * then works for sign-in.
     */
    @Test
    fun forgottenPasswordIsResetWithOtp() {
        val login = start(LoginActivity::class.java)
        login.tap(R.id.tvForgotPassword)
        val forgot = next(login, ForgotPasswordActivity::class.java)
        assertEquals("Reset Password", forgot.supportActionBar!!.title)
        forgot.type(R.id.edtMobileNumber, PROVIDER_MOBILE)
        // A request that gets no answer leaves the number and the button free for another try.
        Backend.outage = -1
        forgot.tap(R.id.btnVerifyMobile)
        waitUntil("the failure") { toast() != null }
        assertTrue(forgot.view<View>(R.id.btnVerifyMobile).isEnabled)
        // A non-null key listener means the mobile field is still editable after the failed
        // request.
        assertTrue(forgot.view<EditText>(R.id.edtMobileNumber).keyListener != null)
        Backend.outage = null
        forgot.tap(R.id.btnVerifyMobile)
        waitUntil("the OTP") { Backend.outbox.isNotEmpty() }
        forgot.type(R.id.edtOTP, lastOtp(PROVIDER_MOBILE))
        forgot.type(R.id.edtRegisterPassword, "fresh-pass")
        forgot.type(R.id.edtConfirmPassword, "fresh-pass")
        forgot.tap(R.id.btnResetPassword)
        waitUntil("the screen to close") { forgot.isFinishing }
        signIn(PROVIDER_EMAIL, "fresh-pass", employee = false)
    }

    /**
     * Changing the password from the drawer needs the old password and an OTP, then logs the user
     * out and invalidates the old password.
     */
    @Test
    fun passwordChangeEndsTheSession() {
        val dashboard = signInProvider()
        dashboard.openDrawerItem(R.id.nav_change_password)
        val change = next(dashboard, ForgotPasswordActivity::class.java)
        assertEquals("Change Password", change.supportActionBar!!.title)
        // The change screen prefills the signed-in user's mobile.
        assertEquals(PROVIDER_MOBILE, change.textOf(R.id.edtMobileNumber))
        // Submitting with empty fields reports the old password first.
        change.tap(R.id.btnResetPassword)
        assertEquals("Please enter old password.", change.errorOf(R.id.input_layout_old_password))
        change.tap(R.id.btnVerifyMobile)
        waitUntil("the OTP") { Backend.outbox.isNotEmpty() }
        change.type(R.id.edtOldPassword, PROVIDER_PASSWORD)
        change.type(R.id.edtOTP, lastOtp(PROVIDER_MOBILE))
        change.type(R.id.edtRegisterPassword, "changed-pass")
        change.type(R.id.edtConfirmPassword, "changed-pass")
        change.tap(R.id.btnResetPassword)
        next(change, LoginActivity::class.java)
        assertFalse(prefs.getBoolean(Key.ISLOGGEDIN, false))

        val login = start(LoginActivity::class.java)
        login.type(R.id.edtEmail, PROVIDER_EMAIL)
        login.type(R.id.edtPassword, PROVIDER_PASSWORD)
        login.tap(R.id.btnLogin)
        // The old password is now refused by the server.
        waitUntil("the server's answer") { toast() == "Invalid email or password." }
        signIn(PROVIDER_EMAIL, "changed-pass", employee = false)
    }

    /**
     * A token handed to the messaging service is kept in preferences and sent to the server on
     * both login and registration.
     */
    @Test
    fun pushTokenIsStoredAndSentWithLoginAndRegistration() {
        // The service stub never receives tokens itself, so the test calls onNewToken directly.
        Robolectric.setupService(MyFirebaseInstanceIDService::class.java).onNewToken("push-token-1")
        assertEquals("push-token-1", prefs.getString(Key.DEVICE_TOKEN, null))
        signInProvider()
        assertEquals("push-token-1", Store.userByEmail(PROVIDER_EMAIL)!!["deviceToken"])
        val registration = register("Tara Token", "tara@office.example", "9333333333")
        next(registration, VerifyMobileActivity::class.java)
        assertEquals("push-token-1", Store.userByEmail("tara@office.example")!!["deviceToken"])
    }

    /**
     * With no active network, each screen shows the connection dialog or keeps its button free,
     * and nothing is requested.
     */
    @Test
    fun offlineScreensShowTheDialogAndFetchNothing() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A null active network is what these screens read as being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        start(LoginActivity::class.java)
        assertEquals("Please check your internet connection and try again.", latestDialogMessage())

        val forgot = start(ForgotPasswordActivity::class.java)
        forgot.type(R.id.edtMobileNumber, PROVIDER_MOBILE)
        forgot.tap(R.id.btnVerifyMobile)
        // The button stays enabled because no request was started.
        assertTrue(forgot.view<View>(R.id.btnVerifyMobile).isEnabled)

        val contact = start(AddContactActivity::class.java)
        // No categories were fetched, so the spinner never got an adapter.
        assertNull(contact.view<Spinner>(R.id.categorySpinner).adapter)

        val dashboard = start(DashboardActivity::class.java)
        // Lets one second of queued main-thread work run before the dashboard's dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Please check your internet connection and try again.", latestDialogMessage())
        assertEquals(0, dashboard.findViewById<android.support.v7.widget.RecyclerView>(R.id.rvDashboardList).adapter!!.itemCount)
        // An empty outbox confirms that no OTP request reached the server.
        assertTrue(Backend.outbox.isEmpty())
    }

    /**
     * Calls verifyOrResendOTP directly and checks which of three server paths the arguments
     * select.
     */
    @Test
    fun otpRequestGoesToResendVerifyMobileOrVerifyDetails() {
        // Records every reply in order; a transport failure raises an AssertionError instead of
        // adding to the list.
        val replies = mutableListOf<LoginResponse?>()
        val callback = object : Callbacks.LoginCallback {
            override fun onSuccess(loginResponse: LoginResponse?) { replies.add(loginResponse) }
            override fun onFailure(throwable: Throwable?) { throw AssertionError(throwable) }
        }
        signInProvider()
        val userId = prefs.getString(Key.USERID, null)!!
        val token = prefs.getString(Key.USER_ACCESS_TOKEN, null)!!

        // Mobile and user id: a resend, which texts the number.
        RemoteDataSource.verifyOrResendOTP(VerifyPrams("", token, "9444444444", "Service_Provider", userId), callback)
        waitUntil("the resend") { replies.size == 1 }
        assertEquals("SUCCESS", replies[0]!!.responseClass)
        // The code from the resend is reused below to verify the same number.
        val code = lastOtp("9444444444")

        // A mobile argument: verifies that number, and is written into the params.
        val params = VerifyPrams(code, Key.DEFAULT_ACCESS_TOKEN, null, "Service_Provider", null)
        RemoteDataSource.verifyOrResendOTP(params, callback, "9444444444")
        waitUntil("the mobile check") { replies.size == 2 }
        assertEquals("SUCCESS", replies[1]!!.responseClass)
        // The mobile argument is copied into params.mobile.
        assertEquals("9444444444", params.mobile)

        // Neither: the registration check, which knows no such code.
        RemoteDataSource.verifyOrResendOTP(VerifyPrams("000000", Key.DEFAULT_ACCESS_TOKEN, null, "Service_Provider", null), callback)
        waitUntil("the details check") { replies.size == 3 }
        assertEquals("ERROR", replies[2]!!.responseClass)
        // Only the resend texted anyone, so the outbox holds exactly one message.
        assertEquals(1, Backend.outbox.size)
    }

    /** An incoming-SMS broadcast as the telephony stack sends it: one GSM 7-bit SMS-DELIVER PDU. */
    private fun smsIntent(body: String): Intent {
        // Accumulates the PDU bytes in order.
        val pdu = ByteArrayOutputStream()
        pdu.write(0x00)
        pdu.write(0x04)
        val from = "9000000009"
        // Writes the sender's length in digits, ten here.
        pdu.write(from.length)
        pdu.write(0x81)
        // Packs two digits per byte, the second of each pair in the high nibble: 9000000009 gives
        // 0x09, 0x00, 0x00, 0x00, 0x90; the ten-digit number has an even length, so i + 1 is
        // always in range.
        for (i in from.indices step 2) pdu.write((from[i + 1].digitToInt() shl 4) or from[i].digitToInt())
        pdu.write(0x00)
        pdu.write(0x00)
        repeat(7) { pdu.write(0x11) }
        // The length written is the number of characters, not the number of packed bytes that
        // follow.
        pdu.write(body.length)
        // Packs 7 bits per character, least significant first: for Yo, Y (89) waits with 7 bits,
        // then o (111) shifted by 7 gives 14297, the byte 217 is written and 55 stays with 6 bits;
        // each character's code must fit in seven bits, as the texts here do.
        var bits = 0
        var acc = 0
        for (c in body) {
            acc = acc or (c.code shl bits)
            bits += 7
            while (bits >= 8) {
                pdu.write(acc and 0xFF)
                acc = acc ushr 8
                bits -= 8
            }
        }
        // Flushes the last partial byte; eight characters fill exactly seven bytes and leave
        // nothing.
        if (bits > 0) pdu.write(acc and 0xFF)
        // The receiver reads the PDUs from the pdus extra, an array of byte arrays, and takes the
        // encoding from format.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu.toByteArray()))
            .putExtra("format", "3gpp")
    }
}
