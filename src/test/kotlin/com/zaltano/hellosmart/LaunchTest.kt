/*
 * Starts the app as the launcher would, from the package's launch intent, and checks where the
 * splash leads with and without a saved login flag. launch() asserts that the splash is the
 * launcher activity and shows a GIF, then advances the main looper by three seconds so the
 * splash's delayed navigation runs. printViews writes the visible views of the screen that is
 * reached, those with a name or text, as an indented tree to standard output.
 */
package com.zaltano.hellosmart

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.ui.onboarding.LoginActivity
import com.zaltano.hellosmart.ui.onboarding.SplashScreenActivity
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.set
import kotlinx.android.synthetic.main.activity_splash_screen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.droidsonroids.gif.GifDrawable
import java.time.Duration

/**
 * Job 1, and the README's start command: opens the launcher activity named in the manifest, waits
 * out the splash and prints the screen it reaches.
 */
class LaunchTest : AppTest() {

    private fun launch(): android.app.Activity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launcher.component!!.className)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launcher).setup().get()
        assertTrue(splash.webView.drawable is GifDrawable)
        // Three seconds of looper time must cover the splash delay, so that next() finds the
        // activity the splash started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return splash
    }

    @Test
    fun launcherOpensLoginWithoutSession() {
        val login = next(launch(), LoginActivity::class.java)
        assertEquals("Login", login.supportActionBar!!.title)
        println("Screen reached: ${login.javaClass.simpleName}, title \"${login.supportActionBar!!.title}\"")
        printViews(login.window.decorView, "  ")
    }

    @Test
    fun launcherOpensDashboardWithSession() {
        // With ISLOGGEDIN set before launch, the splash goes to the dashboard instead of login.
        prefs[Key.ISLOGGEDIN] = true
        val dashboard = next(launch(), DashboardActivity::class.java)
        assertEquals("Today's Enquiries", dashboard.supportActionBar!!.title)
    }

    private fun printViews(view: View, indent: String) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Views without an id (id not above 0, as with View.NO_ID) get no name.
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Only views with a name or text are printed, but the children of an unprinted group are
        // still visited at a deeper indent.
        if (name.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $name$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
