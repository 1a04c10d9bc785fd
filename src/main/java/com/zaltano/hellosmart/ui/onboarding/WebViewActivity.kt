/*
 * Shows one web page in a WebView under a toolbar, taking the address from the launching intent's
 * "Url" extra and the title from its "Title" extra; the toolbar's up arrow acts like the back key.
 */
package com.zaltano.hellosmart.ui.onboarding

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import com.zaltano.hellosmart.R
import android.support.v7.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Concatenating with an empty string turns a missing Title extra into the visible text
        // "null" rather than a null title.
        supportActionBar?.title = "" + intent?.getStringExtra("Title")
        findViewById<WebView>(R.id.webViewActivity).loadUrl(intent?.getStringExtra("Url"))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
