/*
 * Lets the user confirm a mobile number and then verify it with a one-time code. Confirm and
 * Resend send the number through RemoteDataSource.verifyOrResendOTP with the shared callback,
 * which on success starts a 90-second timer. When the timer ends, Resend is enabled and Confirm
 * becomes Edit. Verify sends the typed or SMS-filled code with its own callback, writes the
 * returned user details to preferences and then either finishes or moves on. The SMS listener is
 * bound in setupPermissions and unbound in onDestroy.
 */
package com.zaltano.hellosmart.ui.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.LoginResponse
import com.zaltano.hellosmart.data.model.User
import com.zaltano.hellosmart.data.model.VerifyPrams
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.utils.*
import kotlinx.android.synthetic.main.activity_verify_mobile.*

class VerifyMobileActivity : AppCompatActivity(), Common.OTPListener {

    private var timer: CountDownTimer? = null
    private lateinit var preference: SharedPreferences
    private lateinit var loader: ProgressDialog
    private var verificationCode = ""
    // "0" when a User extra was passed; "1" when it was not, and then a successful Verify just
    // finishes this screen.
    var activityMode = "0"
    // Must match the check in onRequestPermissionsResult.
    private val REQUEST_CODE_READ_SMS: Int = 100

    // Holds the number taken by the last Confirm click and is also passed to the Verify request.
    // It stays "" if Confirm was never clicked.
    var number=""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preference = PreferenceHelper.customPrefs(this)
        setContentView(R.layout.activity_verify_mobile)
        loader = getProgessLoader()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Requests made from Confirm and Resend use this stored token; Verify sends
        // Key.DEFAULT_ACCESS_TOKEN instead.
        val accesstoken = preference.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN)!!
        val userId = preference.getString(Key.USERID, "null")!!
        setupPermissions()
        val roleId = preference.getString(Key.ROLEID, "null")!!
        // Any role other than the employee role, including a missing role ("null"), is sent as
        // Service_Provider.
        var userType = "Service_Provider"
        if (roleId == Const.ROLE_ID_EMPLOYEE){
            userType = "Employee"
        }
        verificationCode=PreferenceHelper.customPrefs(this).getString(Key.VERIFICATION_CODE,"")!!

        edtVerifyMobileNumber.errorHandler(layoutVerifyMobileNumber)
        // A User under the "Data" extra selects the details-verification layout, which hides the
        // Resend button and the mobile layout.
        val user = intent?.extras?.getParcelable<User>("Data")
        if (user != null) {
            supportActionBar?.title = "Verify Details"
            btnResendOtp.gone()
            layoutMobileParent.gone()
            edtVerifyMobileNumber.setText(user.mobile)
        } else {
            // Opened without user data: confirm the stored mobile number and finish afterwards
            activityMode = "1"
            btnVerifyOtp.isEnabled = false
            supportActionBar?.title = "Verify Mobile Number"
            val mobile = preference.getString(Key.MOBILE, "null")!!
            edtVerifyMobileNumber.setText(mobile)
            layoutVerifyMobileNumber.setHelperText("Please confirm mobile number.")
        }
        // Resend stays disabled until the countdown's onFinish enables it.
        btnResendOtp.isEnabled = false

        btnConfirmMobile.setOnClickListener {
           number = edtVerifyMobileNumber.text.toString()
            if (!number.isValidPhone()) {
                layoutVerifyMobileNumber.setError("Please enter valid mobile number.")
                return@setOnClickListener
            }
            val mobile = preference.getString(Key.MOBILE, "null")!!
            val isMobileVerified = preference.getString(Key.IS_MOBILE_VERIFIED, "null")!!
            // An already verified account must enter a different number. Re-sending the stored,
            // verified one is refused.
            if(isMobileVerified=="1" && number==mobile){
                layoutVerifyMobileNumber.setError("Please enter new mobile number.")
                return@setOnClickListener
            }
            // The label picks the action. "Confirm" (ignoring case) sends the number. Any other
            // label, such as the "Edit" set by the timer, only turns the button back into Confirm,
            // so the next click sends.
            if (btnConfirmMobile.text.toString().equals("Confirm", true)) {
                btnConfirmMobile.isEnabled = false
                btnVerifyOtp.isEnabled = true
                loader.show()
                // The Confirm and Resend requests pass "" as the first value, where the Verify
                // request passes the code.
                val verifyPrams = VerifyPrams("", accesstoken, number, userType, userId)
                RemoteDataSource.verifyOrResendOTP(verifyPrams, callback)
            }else{
                btnConfirmMobile.setText("Confirm")
                btnConfirmMobile.isEnabled = true
            }
        }

        btnResendOtp.setOnClickListener {
            val mobileNumber = edtVerifyMobileNumber.text.toString()
            if (!mobileNumber.isValidPhone()) {
                layoutVerifyMobileNumber.setError("Please enter valid mobile number.")
                return@setOnClickListener
            }
            loader.show()
            val verifyPrams = VerifyPrams("", accesstoken, mobileNumber, userType, userId)
            RemoteDataSource.verifyOrResendOTP(verifyPrams, callback)
        }

        btnVerifyOtp.setOnClickListener {
            var OTP = edtOTP.text.toString().trim()
            if (OTP.isBlank()) {
                toast("Please enter OTP")
                return@setOnClickListener
            }
            loader.show()
            // Only the code and user type are set here. Token and number slots are the default
            // token and null, and the confirmed number goes as the extra last argument.
            val verifyPrams = VerifyPrams(OTP, Key.DEFAULT_ACCESS_TOKEN, null, userType, null)
            RemoteDataSource.verifyOrResendOTP(verifyPrams, object : Callbacks.LoginCallback {
                override fun onFailure(throwable: Throwable?) {
                    loader.dismiss()
                    toast("${throwable?.localizedMessage}")
                }

                override fun onSuccess(loginResponse: LoginResponse?) {
                    loader.dismiss()
                    toast("${loginResponse?.responseMessage}")
                    val userDetails = loginResponse?.userDetails
                    // The null-safe equals is false when the response or its class is null, and
                    // the match is case-sensitive. So only an exact "SUCCESS" with user details
                    // stores anything.
                    if (loginResponse?.responseClass.equals("SUCCESS") && userDetails != null) {
                        preference.set(Key.EMAIL, userDetails.email)
                        preference.set(Key.FULL_NAME, userDetails.fullname)
                        preference.set(Key.USERID, userDetails.userId)
                        preference.set(Key.USER_ACCESS_TOKEN, userDetails.accessToken)
                        preference.set(Key.FIRST_NAME, userDetails.firstname)
                        preference.set(Key.LAST_NAME, userDetails.lastname)
                        preference.set(Key.ROLEID, userDetails.roleId)
                        preference.set(Key.ROLE_NAME, userDetails.roleName)
                        preference.set(Key.MOBILE, userDetails.mobile)
                        preference.set(Key.VERIFICATION_CODE, userDetails.verificationCode)
                        preference.set(Key.ISLOGGEDIN, true)
                        preference.set(Key.IS_PROFILE_COMPLETE, userDetails.isProfileCompleted)
                        preference.set(Key.IS_PROFILE_VERIFIED, userDetails.isProfileVerified)
                        OTP = userDetails.verificationCode!!
                        // In mode "1" the screen finishes after the stored values change.
                        // Otherwise a completed profile ("1") leads to the dashboard and any other
                        // value to MyProfileActivity. finishAffinity then closes this activity and
                        // those below it in the task that share its affinity.
                        if (activityMode == "1") {
                            finish()
                        } else {
                            if (userDetails.isProfileCompleted == "1") {
                                callTo(DashboardActivity::class.java)
                            } else {
                                callTo(MyProfileActivity::class.java)
                            }
                            finishAffinity()
                        }
                    }
                }
            },number)
        }






        // Countdown before the OTP can be resent
        timer = object : CountDownTimer((1 * 1 * 90 * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // With 90000 ms left the button reads "1:30"; with 59000 ms left it reads "0:59".
                val minutes: Long = millisUntilFinished / 60000 % 60
                val seconds: Long = millisUntilFinished / 1000 % 60
                btnResendOtp.setText("$minutes:$seconds")
            }

            override fun onFinish() {
                btnResendOtp.text = "Resend OTP"
                btnConfirmMobile.text = "Edit"
                btnResendOtp.isEnabled = true
                btnConfirmMobile.isEnabled = true
            }
        }
    }

    // The listener is bound before the permission check, whatever its result. When permission is
    // missing, a rationale dialog asks first if the system says one should be shown; otherwise the
    // request is made directly. The answer arrives in onRequestPermissionsResult.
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
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Permission to access the Receive SMS is required for this app to detect OTP.")
                    .setTitle("Permission required")
                builder.setPositiveButton("OK") { dialog, id ->
                    ActivityCompat.requestPermissions(
                        this@VerifyMobileActivity,
                        arrayOf(Manifest.permission.RECEIVE_SMS),
                        REQUEST_CODE_READ_SMS
                    )
                }
                // Cancel only closes the dialog, so no permission request is made.
                builder.setNegativeButton("CANCEL", null)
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

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_READ_SMS) {
            // On grant the listener is bound again. On denial nothing changes and the code must be
            // typed by hand.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SMSListener.bindListener(this)
                Log.e("TAG", "Permission has been granted by user")
            } else {

                Log.e("TAG", "Permission has been denied by user")
            }
        }
    }

    // A received code only fills the field; the user still has to tap Verify.
    override fun onOTPReceived(otp: String) {
        edtOTP.setText(otp)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancelling stops ticks from changing the buttons after destroy. The unbind pairs with
        // the bindListener calls.
        timer?.cancel()
        SMSListener.unbindListener()
        super.onDestroy()
    }


    // Shared by Confirm and Resend. As a property initializer it is assigned during construction,
    // before onCreate sets the click listeners that use it.
    private var callback: Callbacks.LoginCallback =
        object : Callbacks.LoginCallback {
            override fun onFailure(throwable: Throwable?) {
                loader.dismiss()
                toast("${throwable?.localizedMessage}")
                // As for a refused request: Confirm can send the number again.
                btnVerifyOtp.isEnabled = false
                btnConfirmMobile.isEnabled = true
            }

            override fun onSuccess(loginResponse: LoginResponse?) {
                loader.dismiss()
                // Only an exact "SUCCESS" starts the countdown. Any returned verification code is
                // kept in verificationCode.
                if(loginResponse?.responseClass.equals("SUCCESS")){
                    timer?.start()
                    if (loginResponse?.userDetails!=null){
                        verificationCode = loginResponse.userDetails.verificationCode!!
                    }
                }else{
                   // Any other result shows the server message and puts the stored mobile back in
                   // the field. The buttons return to Confirm with Verify disabled, so the number
                   // can be sent again.
                   toast("${loginResponse?.responseMessage}")
                    val mobile = preference.getString(Key.MOBILE, "null")!!
                    edtVerifyMobileNumber.setText(mobile)
                    btnVerifyOtp.isEnabled = false
                    btnConfirmMobile.isEnabled = true
                    btnConfirmMobile.setText("Confirm")
                }

            }
        }


}
