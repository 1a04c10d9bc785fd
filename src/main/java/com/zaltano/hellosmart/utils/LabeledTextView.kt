package com.zaltano.hellosmart.utils

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zaltano.hellosmart.R

class LabeledTextView: LinearLayout {


    private var heading: String? = null
    private var label:String?=null

    constructor(context:Context):super(context){
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.attr_label, 0, 0
        )

        // Recycling in finally returns the TypedArray even if reading the attribute throws.
        try {
            label = typedArray.getString(0)
        } finally {
            typedArray.recycle()
        }
        createView()
    }
    private fun createView() {
        // Inflating must come first, because setHeading looks up children inflated into this
        // layout.
        View.inflate(context, R.layout.view_labeled_text, this)
        // The label from XML is the first heading; without one the underline starts hidden.
        setHeading(label)
    }
    /**
     * Sets heading. Hides the heading underline if heading is null or empty,
     * otherwise shows the heading in the header text.
     * @param heading heading string or null.
     */
    fun setHeading(heading: String?) {
        if (TextUtils.isEmpty(heading)) {
            findViewById<View>(R.id.viewUnderline).visibility = View.GONE
            findViewById<TextView>(R.id.txtHeader).text = heading
        } else {
            findViewById<View>(R.id.viewUnderline).visibility = View.VISIBLE
            val txtHeader = findViewById<TextView>(R.id.txtHeader)
            txtHeader.text = heading
        }
    }
}
