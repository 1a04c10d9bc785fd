/*
 * Extension helpers for Android screens: reading display size and colours, validating email, phone
 * and landline strings, launching activities, showing toasts and progress dialogs, controlling
 * view visibility and the keyboard, writing SharedPreferences by key, making clickable spans, and
 * converting between formatted dates and Unix seconds. The functions do not depend on one another,
 * and the preference setter hands each write to PreferenceHelper's edit helper.
 */
package com.zaltano.hellosmart.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.zaltano.hellosmart.data.model.ServicesResponse
import com.zaltano.hellosmart.data.model.SubService
import com.zaltano.hellosmart.utils.Const.DEFAULT_DATE_TIME_FORMAT
import com.zaltano.hellosmart.utils.PreferenceHelper.edit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

/**
 * Fills a fresh DisplayMetrics from the default display, so the width follows the current
 * rotation.
 */
fun Activity.screenWidth(): Int {
    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    return dm.widthPixels
}

fun Activity.screenHeight(): Int {
    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    return dm.heightPixels
}

fun Activity.color(resId: Int): Int {
    return ContextCompat.getColor(this, resId)
}


/**
 * The local part allows letters, digits and many punctuation marks. The domain is one label of
 * letters, digits or hyphens plus zero or more dot-separated labels, so a@b matches even with no
 * dot.
 */
private val EMAIL_PATTERN = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\$"

fun getEMAIL_PATTERN(): String{
    return EMAIL_PATTERN
}

fun String.isValidEmail(): Boolean {
    // The pattern is compiled on every call, and matches() requires the whole string to fit.
    val pattern = Pattern.compile(EMAIL_PATTERN)
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

fun String.isValidPhone(): Boolean {
    val MOBILE_NO_PATTERN = "\\d{10}"

    val pattern = Pattern.compile(MOBILE_NO_PATTERN)

    // Only exactly ten characters can pass, and the string must also match Android's PHONE pattern
    // and consist of ten digits, so "98765 4321" fails the digit check.
    return if (this.length == 10) {
        Patterns.PHONE.matcher(this).matches() && pattern.matcher(this).matches()
    } else false
}

fun String.isValidLandline(): Boolean {
    // Digit runs with optional whitespace between them pass, so "022 2345 6789" matches. A blank
    // string returns false before the regex runs.
    val pattern = Pattern.compile("([0-9]*\\s*)+")
    return this.isNullOrBlank() == false && pattern.matcher(this).matches()
}

fun Activity.toast(message: String) {
    // Posting to the UI thread lets this be called from background threads.
    runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A supplied intent keeps its extras and flags, but its target is replaced with clazz. Without
 * one, a bare explicit intent is built.
 */
fun Activity.callForResult(clazz: Class<out Activity>, requestCode: Int, intent: Intent? = null) {
    if (intent != null) {
        intent.setClass(this, clazz)
        startActivityForResult(intent, requestCode)
    } else {
        startActivityForResult(Intent(this, clazz), requestCode)
    }
}

fun Activity.callTo(clazz: Class<out Activity>, intent: Intent? = null) {
    if (intent != null) {
        intent.setClass(this, clazz)
        startActivity(intent)
    } else {
        startActivity(Intent(this, clazz))
    }
}

/**
 * The dialog comes back unshown, so the caller must show and dismiss it. Touches outside the
 * dialog do not close it.
 */
fun Activity.getProgessLoader(str: String = "Please wait...") = ProgressDialog(this).apply {
    setProgressStyle(ProgressDialog.STYLE_SPINNER)
    setMessage(str)
    isIndeterminate = true
    setCanceledOnTouchOutside(false)
}

/**
 * Because attachToRoot is false, parent only supplies layout params, and the caller must add the
 * view itself.
 */
fun Context.inflate(res: Int, parent: ViewGroup? = null): View {
    return LayoutInflater.from(this).inflate(res, parent, false)
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * INVISIBLE keeps the view's space in the layout, unlike gone().
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}


/**
 * Clears the layout's error as soon as the text starts changing. Each call adds another watcher.
 */
fun EditText.errorHandler(layout: TextInputLayout) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            layout.error = ""
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    })
}

/**
 * Enables prefs[key] = value, with the branch picked by the runtime type: prefs["count"] = 3 goes
 * to putInt. A null value matches String? and goes to putString, while types such as Double throw.
 */
operator fun SharedPreferences.set(key: String, value: Any?) {
    when (value) {
        is String? -> edit {
            it.putString(key, value)
        }
        is Int -> edit {
            it.putInt(key, value)
        }
        is Boolean -> edit {
            it.putBoolean(key, value)
        }
        is Float -> edit {
            it.putFloat(key, value)
        }
        is Long -> edit {
            it.putLong(key, value)
        }
        else -> throw UnsupportedOperationException("Not yet implemented")
    }
}

/**
 * Copies only the id and name of each service into a new list, in order.
 */
fun ServicesResponse.subServices(): ArrayList<SubService> {
    val services = arrayListOf<SubService>()
    this.services.forEach { servise ->
        services.add(SubService(servise.serviceId, servise.serviceName))
    }
    return services
}




/**
 * Spans only the first occurrence of clickablePart and returns the same string. The TextView needs
 * a movement method such as LinkMovementMethod for clicks to fire.
 */
fun SpannableString.withClickableSpan(clickablePart: String, onClickListener:()->Unit): SpannableString {
    object : ClickableSpan() {
        override fun onClick(widget: View?) {
            onClickListener.invoke()
        }
    }.apply {
        val startIndex = indexOf(clickablePart)
        setSpan(this, startIndex, startIndex + clickablePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return this
}

/**
 * The keyboard is only shown if the view takes focus. Hiding it uses the window token, so the view
 * must be attached.
 */
fun View.showKeyboard(show: Boolean) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (show) {
        if (requestFocus()) {
            imm.showSoftInput(this, 0)
        }
    } else {
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}

/**
 * Parses with the default time zone and truncates to whole seconds, so 1500 ms gives "1".
 * Unparseable input throws ParseException.
 */
@SuppressLint("SimpleDateFormat")
fun String.getTimeStampFromDateTime(format: String = DEFAULT_DATE_TIME_FORMAT): String {
    val date = SimpleDateFormat(format).parse(this)
    val timeStamp = date.time / 1000
    return timeStamp.toString()
}

/**
 * Seconds are multiplied by 1000 before formatting, so "90" means 90000 ms. A non-numeric string
 * throws NumberFormatException.
 */
@SuppressLint("SimpleDateFormat")
fun String.getDateTimeFromTimeStamp(format: String = DEFAULT_DATE_TIME_FORMAT): String {
    return SimpleDateFormat(format).format(Date(this.toLong() * 1000))
}
