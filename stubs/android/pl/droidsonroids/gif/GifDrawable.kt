// Stand-in for the GIF library's drawable, whose decoder is native code that can't load on this
// JVM: the framework's own BitmapFactory decodes the GIF resource, and its first frame is shown.
package pl.droidsonroids.gif

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

class GifDrawable(res: Resources, id: Int) : BitmapDrawable(res, BitmapFactory.decodeResource(res, id))
