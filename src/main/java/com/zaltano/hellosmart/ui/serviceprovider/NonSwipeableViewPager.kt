/*
 * A ViewPager that ignores all touch input, so pages change only through setCurrentItem, and that
 * swaps in its own scroller so every page change animates for the same length of time.
 */
package com.zaltano.hellosmart.ui.serviceprovider

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

class NonSwipeableViewPager : ViewPager {
    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }


    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private fun setMyScroller() {
        try {
            val viewpager = ViewPager::class.java
            // Reflection replaces ViewPager's private mScroller field; if that fails, the
            // exception is printed and the default scroller stays.
            val scroller = viewpager.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returning false from both touch methods lets child views still receive touches while the
     * pager itself never starts a drag.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }


    inner class MyScroller constructor(context: Context) : Scroller(context, DecelerateInterpolator()) {


        /**
         * With the DecelerateInterpolator from the constructor, every page change lasts 350 ms
         * whatever distance is requested, including smooth setCurrentItem calls.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 350)
        }


    }


}
