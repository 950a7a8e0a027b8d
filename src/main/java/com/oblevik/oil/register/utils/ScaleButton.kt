package com.oblevik.oil.register.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The big home-screen buttons: shrink a little while pressed.
 */
class ScaleButton(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        val scale = if (pressed) 0.95f else 1f
        scaleX = scale
        scaleY = scale
    }
}
