/*
 * A header view that inflates a heading text and an underline into itself and takes its initial
 * text from the optional heading XML attribute. Both constructors finish in createView, which
 * inflates first and then applies the heading. setHeading can be called later to replace the text.
 */
package com.zaltano.hellosmart.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.text.TextUtils

import com.zaltano.hellosmart.R

class HeaderView : LinearLayout {

    private var heading: String? = null

    constructor(context: Context) : super(context) {
        createView()
    }

    /**
     * Reads heading from the attrs_header styleable, and recycling in finally releases the
     * TypedArray even if reading throws.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.attrs_header,
            0, 0
        )

        try {
            heading = styledAttributes.getString(R.styleable.attrs_header_heading)
        } finally {
            styledAttributes.recycle()
        }
        createView()
    }

    /**
     * Inflation must run first, or the findViewById lookups in setHeading would return null.
     */
    private fun createView() {
        View.inflate(context, R.layout.view_header, this)
        setHeading(heading)
    }

    fun setHeading(heading: String?) {
        // Empty headings clear the text and hide the underline; a later heading shows it again.
        if (TextUtils.isEmpty(heading)) {
            findViewById<View>(R.id.viewUnderline).visibility = GONE
            findViewById<TextView>(R.id.txtHeader).text = heading
        } else {
            findViewById<View>(R.id.viewUnderline).visibility = VISIBLE
            findViewById<TextView>(R.id.txtHeader).text = heading
        }
    }
}
