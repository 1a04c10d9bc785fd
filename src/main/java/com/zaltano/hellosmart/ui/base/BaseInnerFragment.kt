/*
 * Declares a Fragment subclass that adds nothing to the support-library Fragment.
 */
package com.zaltano.hellosmart.ui.base

import android.support.v4.app.Fragment

class BaseInnerFragment : Fragment()
