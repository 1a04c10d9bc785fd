package com.zaltano.hellosmart

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.zaltano.hellosmart.backend.Backend
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.onboarding.LoginActivity
import com.zaltano.hellosmart.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

const val EMPLOYEE_EMAIL = "employee@office.example"
const val EMPLOYEE_PASSWORD = "employee123"
const val PROVIDER_EMAIL = "provider@office.example"
const val PROVIDER_PASSWORD = "provider123"
const val PROVIDER_MOBILE = "9000000002"

/**
 * Runs the app under Robolectric against the stand-in backend of stubs/backend, started once in
 * this JVM and reset to its seed before every test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val prefs: SharedPreferences
        get() = PreferenceHelper.customPrefs(RuntimeEnvironment.getApplication())

    @Before
    fun pointAppAtBackend() {
        System.setProperty("hellosmart.api.url", Backend.baseUrl)
        Backend.reset()
    }

    /** Runs the main looper, where the app's replies arrive from OkHttp's threads, until the condition holds. */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    protected fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity that [from] starts next, created from its intent; permission requests are passed over. */
    protected fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${cls.simpleName} to start") {
            intent = shadowOf(from).nextStartedActivity
            while (intent != null && intent!!.component == null) intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        assertEquals(cls.name, intent!!.component!!.className)
        return start(cls, intent)
    }

    protected fun tap(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun <T : View> Activity.view(id: Int): T = findViewById(id)
    protected fun Activity.tap(id: Int) = tap(view<View>(id))
    protected fun Activity.type(id: Int, text: String) = view<TextView>(id).setText(text)
    protected fun Activity.textOf(id: Int): String = view<TextView>(id).text.toString()
    protected fun Activity.errorOf(id: Int): String? = (view<View>(id) as? TextInputLayout)?.error?.toString()
        ?: view<TextView>(id).error?.toString()

    /** Chooses an entry as a user would; the spinner reports it once the looper runs. */
    protected fun Spinner.pick(position: Int) {
        setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps an item of the dashboard's drawer menu. */
    protected fun DashboardActivity.openDrawerItem(item: Int) {
        view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits out the request behind the latest loader, which every reply or failure dismisses. */
    protected fun waitForReply() = waitUntil("the reply") { ShadowDialog.getLatestDialog()?.isShowing != true }

    protected fun latestDialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as Dialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Logs in through LoginActivity as a user would and returns the dashboard it opens. */
    protected fun signIn(email: String, password: String, employee: Boolean): DashboardActivity {
        val login = start(LoginActivity::class.java)
        if (employee) login.view<RadioButton>(R.id.rbEmployee).isChecked = true
        login.type(R.id.edtEmail, email)
        login.type(R.id.edtPassword, password)
        login.tap(R.id.btnLogin)
        return next(login, DashboardActivity::class.java)
    }

    protected fun signInEmployee() = signIn(EMPLOYEE_EMAIL, EMPLOYEE_PASSWORD, employee = true)
    protected fun signInProvider() = signIn(PROVIDER_EMAIL, PROVIDER_PASSWORD, employee = false)
}
