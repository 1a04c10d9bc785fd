/*
 * Shows an animated GIF splash screen for three seconds. It then reads the ISLOGGEDIN flag and
 * opens DashboardActivity if the flag is set, or LoginActivity if not. After that it finishes, so
 * the splash screen is not left on the back stack. The delayed step runs on a handler that
 * onDestroy clears.
 */
package com.zaltano.hellosmart.ui.onboarding

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.ui.dashboard.DashboardActivity
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.callTo

import kotlinx.android.synthetic.main.activity_splash_screen.*

import pl.droidsonroids.gif.GifDrawable

class SplashScreenActivity : AppCompatActivity() {
    /**
     * The handler is kept as a field so onDestroy can cancel the delayed task posted on it.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        val gif = GifDrawable(resources, R.raw.splash_anim_v2)
        val preference = PreferenceHelper.customPrefs(this)

        webView.setImageDrawable(gif)
        handler.postDelayed({
            // The default of false means a missing flag leads to LoginActivity.
            val isLoggedIn = preference.getBoolean(Key.ISLOGGEDIN, false)
            if (isLoggedIn) callTo(DashboardActivity::class.java) else {
                callTo(LoginActivity::class.java)
            }
            finish()

        }, 3000)


    }

    override fun onDestroy() {
        // Leaving during the delay drops the pending start of the next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
