// Stand-in for the banner library's view (banner 1.x is not served here): after start() it shows its
// images in turn through the loader, the delay apart.
package com.youth.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.youth.banner.loader.ImageLoader

/**
 * Builds one child view per image through the loader and shows one at a time, cycling every
 * delayTime (2000 ms by default) once start() runs.
 */
class Banner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var loader: ImageLoader? = null
    private var images: List<*> = emptyList<Any>()
    private var delayTime = 2000L
    private var current = 0

    private val turn = object : Runnable {
        override fun run() {
            show((current + 1) % childCount)
            postDelayed(this, delayTime)
        }
    }

    fun setImageLoader(imageLoader: ImageLoader): Banner = apply { loader = imageLoader }

    fun setImages(imageList: List<*>): Banner = apply { images = imageList }

    fun setDelayTime(time: Int): Banner = apply { delayTime = time.toLong() }

    fun start(): Banner = apply {
        removeCallbacks(turn)
        removeAllViews()
        for (image in images) {
            val view = loader!!.createImageView(context)
            loader!!.displayImage(context, image!!, view)
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        if (childCount > 0) {
            show(0)
            if (childCount > 1) postDelayed(turn, delayTime)
        }
    }

    private fun show(index: Int) {
        current = index
        for (i in 0 until childCount) getChildAt(i).visibility = if (i == index) View.VISIBLE else View.INVISIBLE
    }
}
