/*
 * Drives a password screen with two modes: a signed-out reset, where the user verifies a mobile
 * number by OTP and sets a new password, and a signed-in change, which also asks for the old
 * password. onCreate reads the stored role and mobile number from preferences to pick the mode,
 * then wires two buttons. The verify button sends an OTP request through RemoteDataSource and
 * starts a 60-second countdown that keeps the button locked. The reset button validates the fields
 * and sends the reset. An SMS listener, bound here and unbound in onDestroy, can fill the OTP
 * field through onOTPReceived.
 */
package com.zaltano.hellosmart.ui.onboarding

import android.Manifest
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.method.KeyListener
import android.util.Log
import android.view.MenuItem

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.OTPPrams
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Common
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.SMSListener
import com.zaltano.hellosmart.utils.Utils
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.gone
import com.zaltano.hellosmart.utils.isValidPhone
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.callTo
import kotlinx.android.synthetic.main.activity_forgot_password.*

@Suppress("UNREACHABLE_CODE")
class ForgotPasswordActivity : AppCompatActivity(),
        Common.OTPListener {
    // Built in onCreate after the verify button's listener is set; that listener reads it only on
    // a click, by which time it has been assigned.
    lateinit var timer: CountDownTimer

    lateinit var preference: SharedPreferences

    // Matched in onRequestPermissionsResult to recognise the RECEIVE_SMS request.
    private val REQUEST_CODE_READ_SMS = 100

    // 0 is the signed-out reset and 1 the signed-in change; the reset button reads it to require
    // the old password and to choose what happens after success.
    var activityMode = 0

    // Sent as the module of the reset request; onCreate replaces it with "change_password" in
    // change mode.
    var module = "forgot_Password"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setSupportActionBar(toolbar)
        supportActionBar?.title = "Reset Password"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        setupPermissions()
        preference = PreferenceHelper.customPrefs(this)

        // Only the employee role id maps to "Employee"; any other stored value, including a
        // missing one read as "null", gives "Service_Provider".
        var usertype =
                preference.getString(Key.ROLEID, "null")!!.let { if (it == Const.ROLE_ID_EMPLOYEE) "Employee" else "Service_Provider" }

        // The literal "null" is the default for a missing key, so the check below compares strings
        // rather than testing for a Kotlin null.
        val mob_number = preference.getString(Key.MOBILE, "null")!!

        // A stored mobile number means the user is signed in, so the screen changes the password instead
        if (mob_number != "null") {
            activityMode = 1
            supportActionBar?.title = "Change Password"

            edtMobileNumber.setText(mob_number)
            // Keeps the key listener in the view's tag so it can be restored later; with a null
            // key listener the field shows the number but cannot be edited.
            edtMobileNumber.tag = edtMobileNumber.keyListener
            edtMobileNumber.keyListener = null

            module = "change_password"
        } else {
            // Signed-out users have no old password, so its field is hidden and the reset check
            // skips it.
            input_layout_old_password.gone()
        }


        edtMobileNumber.errorHandler(layoutMobileNumber)
        edtMobileNumber.errorHandler(layoutMobileNumber)
        edtRegisterPassword.errorHandler(input_layout_register_password)
        edtOldPassword.errorHandler(input_layout_old_password)
        edtConfirmPassword.errorHandler(input_layout_confirm_pass)

        btnVerifyMobile.setOnClickListener {
            val mobilenumber = edtMobileNumber.text.toString().trim()
            // Rejects a blank or malformed number before the network check, so no request is sent
            // and the field stays editable.
            if (mobilenumber.isEmpty() || !mobilenumber.isValidPhone()) {
                layoutMobileNumber.error = "Please enter valid mobile number"

                return@setOnClickListener
            }


            if (Utils.getConnectivityStatus(this) == Const.NETWORK_STATUS_NOT_CONNECTED) {
                Utils.noInternetDialog(this@ForgotPasswordActivity)
                return@setOnClickListener
            }
            // Locks the number and the button before the request so the number cannot change or be
            // sent twice while waiting; the callbacks or the end of the countdown undo this.
            edtMobileNumber.tag = edtMobileNumber.keyListener
            edtMobileNumber.keyListener = null
            btnVerifyMobile.isEnabled = false

            // Carries the mobile number and role but no OTP or passwords; its module is
            // "forgot_password" in either mode.
            val otpParams = OTPPrams(
                Key.DEFAULT_ACCESS_TOKEN, mobilenumber, null, usertype, null, null, "forgot_password"
            )

            RemoteDataSource.forgotPassword(
                otpParams,
                object : Callbacks.LoginCallback {
                    override fun onSuccess(loginResponse: LoginResponse?) {
                        toast(loginResponse?.responseMessage.toString() + "")
                        // The countdown starts on any reply. A reply whose responseClass is not
                        // "SUCCESS" stops it at once and calls onFinish directly, so the button
                        // reads "Resend OTP" and is enabled again without waiting 60 seconds.
                        timer.start()
                        if (loginResponse?.responseClass != "SUCCESS") {
                            edtMobileNumber.keyListener = edtMobileNumber.tag as KeyListener?
                            timer.cancel()
                            timer.onFinish()
                        }

                    }

                    override fun onFailure(throwable: Throwable?) {
                        toast(throwable?.localizedMessage + "")
                        // As for a refused request: the number unlocks and the button asks to resend.
                        edtMobileNumber.keyListener = edtMobileNumber.tag as KeyListener?
                        timer.onFinish()
                    }
                })
        }
        // Runs for 60 seconds and ticks each second; it is started only from a server reply and
        // cancelled in onDestroy.
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows the time left with no zero padding. For example, 45000 ms gives "0:45" and
                // 5000 ms gives "0:5".
                btnVerifyMobile.setText(
                    (millisUntilFinished / 60000 % 60).toString() + ":" + (millisUntilFinished / 1000 % 60).toString()
                )
            }

            // The verify callbacks also call this by hand to reset the button when a request fails
            // or is refused.
            override fun onFinish() {
                btnVerifyMobile.setText("Resend OTP")
                btnVerifyMobile.isEnabled = true
            }
        }

        // Checks the old password (change mode only), then the new password, the confirmation and
        // the match, and stops at the first problem with an error on that field's layout. The OTP
        // is not checked here and is sent as entered, even if empty.
        btnResetPassword.setOnClickListener {
            val newPass = edtRegisterPassword.text.toString().trim()
            val confirmPass = edtConfirmPassword.text.toString().trim()
            val otp = edtOTP.text.toString().trim()
            val oldPass = edtOldPassword.text.toString().trim()

            if (activityMode == 1 && oldPass.isEmpty()) {
                input_layout_old_password.error = "Please enter old password."
                edtOldPassword.requestFocus()
                return@setOnClickListener
            }

            if (newPass.isEmpty()) {
                input_layout_register_password.error = "Please enter password."
                return@setOnClickListener
            }
            if (confirmPass.isEmpty()) {
                input_layout_confirm_pass.error = "Please enter confirm password."
                return@setOnClickListener
            }
            if (newPass != confirmPass) {
                input_layout_confirm_pass.apply {
                    error = "Password does not match with the confirm password."

                }

                return@setOnClickListener
            }
            // Unlike the verify request, this one sends no mobile number; it carries the OTP, the
            // role, both passwords and the mode-dependent module. In reset mode oldPass comes from
            // the hidden field.
            val otpParams = OTPPrams(
                Key.DEFAULT_ACCESS_TOKEN, null, otp, usertype, newPass, oldPass, module
            )

            RemoteDataSource.resetPassword(
                otpParams,
                object : Callbacks.LoginCallback {
                    override fun onSuccess(loginResponse: LoginResponse?) {
                        toast(loginResponse?.responseMessage.toString() + "")
                        // Any other responseClass only shows the message and leaves the screen
                        // open for another try.
                        if (loginResponse?.responseClass == "SUCCESS") {
                            if (activityMode == 1) {
                                // Clears every preference, including the stored mobile number, so
                                // the user must sign in again. finishAffinity then closes this
                                // task's activities so back does not return to signed-in screens.
                                preference.edit().clear().apply()
                                callTo(LoginActivity::class.java)
                                finishAffinity()
                            } else {
                                finish()
                            }
                        }
                    }

                    override fun onFailure(throwable: Throwable?) {
                        toast(throwable?.localizedMessage + "")
                    }
                })
        }
    }

    // Binds the SMS listener first in every case, then requests RECEIVE_SMS if it is missing. When
    // the system says a rationale is due, an explanatory dialog comes first, and choosing CANCEL
    // sends no request.
    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECEIVE_SMS
        )

        SMSListener.bindListener(this)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.i("TAG", "Permission to record denied")

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.RECEIVE_SMS
                )
            ) {
                val builder =
                    AlertDialog.Builder(this)
                builder.setMessage("Permission to access the Receive SMS is required for this app to detect OTP.")
                    .setTitle("Permission required")

                builder.setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.RECEIVE_SMS),
                            REQUEST_CODE_READ_SMS
                        )
                    })

                builder.setNegativeButton(
                    "CANCEL",
                    null
                )

                val dialog = builder.create()
                dialog.show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.RECEIVE_SMS),
                    REQUEST_CODE_READ_SMS
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_READ_SMS -> {
                // The result array is empty when the request is interrupted; binding again on a
                // grant re-registers this activity with SMSListener.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SMSListener.bindListener(this)
                    Log.e("TAG", "Permission has been granted by user")
                } else {
                    Log.e("TAG", "Permission has been denied by user")
                }
                return
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    // Called through Common.OTPListener, after the activity registers itself with
    // SMSListener.bindListener; the received text replaces whatever was typed in the OTP field.
    override fun onOTPReceived(otp: String) {
        edtOTP.setText(otp)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the bindListener calls so the listener stops reporting to this activity
        // once it is destroyed, and the countdown stops updating its views.
        SMSListener.unbindListener()
        timer.cancel()
    }
}
