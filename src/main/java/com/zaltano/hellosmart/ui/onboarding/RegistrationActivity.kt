/*
 * Runs the sign-up screen: on button tap it reads six form fields, checks them in a fixed order,
 * and stops at the first bad one by setting an error on that field's layout. When every check
 * passes, it reads the device and access tokens from the custom preferences. It then builds
 * RegisterParams with the fixed role "Service_Provider", shows a loader and calls
 * RemoteDataSource.doRegister. On a "SUCCESS" response it stores the verification code, hands the
 * user details to VerifyMobileActivity and closes itself. The terms line has two clickable
 * phrases, each opening WebViewActivity with a Title and Url extra.
 */
package com.zaltano.hellosmart.ui.onboarding

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.view.MenuItem

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.RegisterParams
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.isValidEmail
import com.zaltano.hellosmart.utils.isValidPhone
import com.zaltano.hellosmart.utils.set
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.withClickableSpan

import kotlinx.android.synthetic.main.activity_registration.*

class RegistrationActivity : AppCompatActivity() {


    // Assigned in onCreate, before the register button can fire, because validateUserDetails reads
    // the tokens from it.
    private lateinit var mPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Register"
        // Each field is paired with the layout whose error validateUserDetails sets when that
        // field fails.
        edtFullName.errorHandler(input_layout_name)
        edtRegisterMobile.errorHandler(input_layout_register_mobile)
        edtRegisterEmail.errorHandler(input_layout_register_email)
        edtRegisterPassword.errorHandler(input_layout_register_password)
        edtConfirmPassword.errorHandler(input_layout_confirm_pass)
        edtFirmName.errorHandler(input_layout_firm_name)
        mPreferences = PreferenceHelper.customPrefs(this)


        btnRegistration.setOnClickListener {
            validateUserDetails()
        }
        val string = SpannableString(resources.getString(R.string.terms_of_service))

        string.withClickableSpan("Terms of Services") {
            val intent = Intent()
            intent.putExtra("Title", "Terms of Services")
            intent.putExtra("Url", "http://www.app-legal.example/terms_and_conditions")
            callTo(WebViewActivity::class.java, intent)

        }
        string.withClickableSpan("Privacy Policy") {
            val intent = Intent()
            intent.putExtra("Title", "Privacy Policy")
            intent.putExtra("Url", "http://www.app-legal.example/privacy_policy")
            callTo(WebViewActivity::class.java, intent)

        }
        txtTermsAndPP.text = string
        // LinkMovementMethod is what lets a TextView pass taps to its clickable spans; without it
        // the phrases show but do nothing.
        txtTermsAndPP.movementMethod = android.text.method.LinkMovementMethod.getInstance()

    }

    // The checks run in order (name, email, mobile, password, confirm, match) and each failure
    // returns at once, so an empty name plus a bad email shows only the name error. The firm name
    // is never checked.
    private fun validateUserDetails() {
        val name = edtFullName.text.toString().trim()
        val firmName = edtFirmName.text.toString().trim()
        val email = edtRegisterEmail.text.toString().trim()
        val mobile = edtRegisterMobile.text.toString().trim()
        // Passwords are trimmed, so " abc " and "abc" are treated as the same value.
        val password = edtRegisterPassword.text.toString().trim()
        val confirmPassword = edtConfirmPassword.text.toString().trim()

        if (name.isEmpty()) {
            input_layout_name.error = "Please enter your full name."
            return
        }
        if (email.isEmpty() || !email.isValidEmail()) {
            input_layout_register_email.error = "Please enter valid email address."
            return
        }

        if (mobile.isEmpty() || !mobile.isValidPhone()) {
            input_layout_register_mobile.error = "Please enter valid mobile number."
            return
        }


        if (password.isEmpty()) {
            input_layout_register_password.error = "Please enter password."
            return
        }
        if (confirmPassword.isEmpty()) {
            input_layout_confirm_pass.error = "Please enter confirm password."
            return
        }

        // This runs only after both fields are non-empty, so the mismatch message never replaces
        // an "empty" message.
        if (password != confirmPassword) {
            input_layout_confirm_pass.error = "Password does not match with the confirm password."
            return
        }

        // The callback captures this intent and fills it with the user details when registration
        // succeeds.
        val intent = Intent()
        intent.putExtra("MobileNumber", "")


        val deviceToken = mPreferences.getString(Key.DEVICE_TOKEN, "${null}") as String
        // If no access token is stored, Key.DEFAULT_ACCESS_TOKEN is sent instead.
        val mAccessToken = mPreferences.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN) as String
        // confirmPassword is sent as the password; the match check above guarantees it equals
        // password.
        val params = RegisterParams(name, firmName, "Service_Provider", email, mobile, confirmPassword, deviceToken, mAccessToken)
        // The loader is dismissed first in both callbacks, so it closes whichever way the call
        // ends.
        val loader = getProgessLoader("Registering User...")
        loader.show()
        RemoteDataSource.doRegister(params, object : Callbacks.LoginCallback {
            override fun onSuccess(loginResponse: LoginResponse?) {
                loader.dismiss()
                // A null response or responseClass makes this comparison false, so that case takes
                // the else branch.
                if (loginResponse?.responseClass.equals("SUCCESS")) {
                    toast("${loginResponse?.responseMessage}")
                    // The code is saved under Key.VERIFICATION_CODE, while the full user details
                    // travel separately in the "Data" extra.
                    PreferenceHelper.customPrefs(this@RegistrationActivity).set(Key.VERIFICATION_CODE,
                            loginResponse?.userDetails?.verificationCode)

                    intent.putExtra("Data", loginResponse?.userDetails)
                    callTo(VerifyMobileActivity::class.java, intent)
                    // Finishing removes this screen from the back stack, so pressing back on the
                    // verification screen does not return to the form.
                    finish()
                } else {
                    toast("${loginResponse?.responseMessage}")
                }
            }

            // Every failure shows the same fixed message; the throwable is not inspected.
            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                toast("Error occurred while Registering user please try again!")
            }


        })
    }


    // The toolbar up arrow enabled in onCreate is handled as a back press.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item);
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
