/*
 * Handles sign-in. On launch it goes straight to the dashboard when a stored logged-in flag is
 * set; otherwise it shows the login form. A radio group picks the role, kept in roleId and
 * usertype. validateCreds sends that role, the trimmed credentials and the stored tokens to the
 * remote login call. On a SUCCESS reply the user's details are written to shared preferences, and
 * the next screen depends on whether the profile is complete; any other reply shows the server's
 * message.
 */
package com.zaltano.hellosmart.ui.onboarding

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.LoginParam
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.utils.Const
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.Utils
import com.zaltano.hellosmart.utils.callTo
import com.zaltano.hellosmart.utils.errorHandler
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.isValidEmail
import com.zaltano.hellosmart.utils.set
import com.zaltano.hellosmart.utils.toast
import android.content.SharedPreferences
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    // These defaults match the service provider choice and change only when the radio group
    // selection changes, so an untouched group sends these values.
    private var roleId = Const.ROLE_ID_SERVICE_PROVIDER
    private var usertype = "Service_Provider"

    private lateinit var preference: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences must be loaded before the logged-in check and before validateCreds reads
        // tokens from them.
        preference=PreferenceHelper.customPrefs(this)

        val isloggedin=preference.getBoolean(Key.ISLOGGEDIN,false)

        // Returning right after finish skips inflating the layout and wiring views for an activity
        // that is already closing.
        if (isloggedin)
        {
            callTo(DashboardActivity::class.java)
            finish()
            return
        }

        setContentView(R.layout.activity_login)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Login"

        btnLogin.setOnClickListener {
            validateCreds()
        }

        edtEmail.errorHandler(input_layout_email)
        edtPassword.errorHandler(input_layout_password)

        btnRegister.setOnClickListener {
            callTo(RegistrationActivity::class.java)

        }

        tvForgotPassword.setOnClickListener {
            callTo(ForgotPasswordActivity::class.java)
        }

        // The dialog is only a warning: the form is still set up below and a login can still be
        // attempted.
        if (Utils.getConnectivityStatus(this) == Const.NETWORK_STATUS_NOT_CONNECTED)
            Utils.noInternetDialog(this)

        // Pressing Done on the password keyboard runs the same path as tapping the login button.
        // Returning true consumes that action; other actions return false so default handling
        // continues.
        edtPassword.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE)
            {
                btnLogin.callOnClick()
                return@OnEditorActionListener true
            }
            false
        })

        // Any checked id other than the service provider button selects the employee role.
        rgUsers.setOnCheckedChangeListener { radioGroup, i ->
            if(i==R.id.rbServiceProvider)
            {
                usertype = "Service_Provider"
                roleId = Const.ROLE_ID_SERVICE_PROVIDER
            }

            else
            {
                usertype = "Employee"
                roleId = Const.ROLE_ID_EMPLOYEE
            }
        }
    }
    // Email is checked before password, so each attempt shows at most one field error and sends no
    // request until both pass.
    fun validateCreds()
    {
        val email : String = edtEmail.text.toString().trim()
        val password : String = edtPassword.text.toString().trim()

        if(email.isEmpty() || !email.isValidEmail()) {
            input_layout_email.error = "Please enter valid email address."
            return
        }
        else if(password.isEmpty()) {
            input_layout_password.error = "Please enter password."
            return
        }

        val deviceToken = preference.getString(Key.DEVICE_TOKEN, "" + null)
        // The access token falls back to Key.DEFAULT_ACCESS_TOKEN when none has been stored yet.
        val userAccessToken = preference.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN)
        val imei : String = Utils.getIMEI(this)

        // API PARAMS.

        val params = LoginParam(email, password, deviceToken, userAccessToken, usertype, imei)

        // API
        val loader = getProgessLoader("Logging In Please Wait..")
        loader.show()
        // The chosen role is saved before the request, so it stays stored even if login fails. On
        // success it is overwritten with the roleId the server returns.
        preference.set(Key.ROLEID,roleId)
        RemoteDataSource.doLogin(params, object : Callbacks.LoginCallback {
            // The loader is dismissed on failure and on every success reply, so it does not stay
            // on screen after the request ends.
            override fun onFailure(throwable: Throwable?) {
              toast("Error occurred while logging in please try again!")
                loader.dismiss()
            }

            override fun onSuccess(loginResponse: LoginResponse?) {
                loader.dismiss()
                // Only the exact string SUCCESS counts as a login. A null response falls to the
                // else branch and shows the text "null".
                if(loginResponse?.responseClass == "SUCCESS") {



                    preference.set(Key.EMAIL,loginResponse?.userDetails?.email)
                    preference.set(Key.FULL_NAME,loginResponse?.userDetails?.fullname)
                    preference.set(Key.USERID,loginResponse?.userDetails?.userId)
                    preference.set(Key.USER_ACCESS_TOKEN,loginResponse?.userDetails?.accessToken)
                    preference.set(Key.FIRST_NAME,loginResponse?.userDetails?.firstname)
                    preference.set(Key.LAST_NAME,loginResponse?.userDetails?.lastname)
                    preference.set(Key.ROLEID,loginResponse?.userDetails?.roleId)
                    preference.set(Key.ROLE_NAME,loginResponse?.userDetails?.roleName)
                    preference.set(Key.MOBILE,loginResponse?.userDetails?.mobile)
                    preference.set(Key.IS_PROFILE_COMPLETE,loginResponse?.userDetails?.isProfileCompleted)
                    preference.set(Key.IS_PROFILE_VERIFIED,loginResponse?.userDetails?.isProfileVerified)
                    preference.set(Key.IS_MOBILE_VERIFIED,loginResponse?.userDetails?.isMobileNumberVerified)
                    // This flag is what onCreate checks to skip the login screen on the next
                    // launch.
                    preference.set(Key.ISLOGGEDIN,true)

                    // Only "1" leads to the dashboard; any other value, including null, opens
                    // MyProfileActivity instead.
                    if(loginResponse?.userDetails?.isProfileCompleted == "1") {
                        callTo(DashboardActivity::class.java)
                    }else{
                        callTo(MyProfileActivity::class.java)
                    }

                    // finishAffinity closes this activity and those below it in the task, so Back
                    // does not return to the login screen.
                    finishAffinity()

                }
                else
                {
                    toast("${loginResponse?.responseMessage}")
                }
            }
        })

    }
}
